package mime.entity;

/**
 * Entity that can also be used as a body.
 */
public class MimePart extends Entity implements Body {

}
