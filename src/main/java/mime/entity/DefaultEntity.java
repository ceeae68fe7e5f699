/*
 * Concrete Entity with no behavior of its own.
 */
package mime.entity;

public class DefaultEntity extends Entity {

}
