/*
 * Body whose setParent does nothing, for bodies that need no parent.
 */
package mime.entity;

public abstract class AbstractBody implements Body {

	@Override
	public void setParent(Entity parent) {
	}
}
