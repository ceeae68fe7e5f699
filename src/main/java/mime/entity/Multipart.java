package mime.entity;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for multipart {@link Body} instances.
 */
public abstract class Multipart implements Body {

	/** The preamble (not set by default.) */
	private String preamble = "";

	/**
	 * No setter or constructor assigns this, so getBoundary always returns an empty string.
	 */
	private String boundary = "";

	/**
	 * The parts inside this Multipart.
	 */
	private List   parts = new LinkedList();

	/** Constructs a new multipart; the argument is not stored. */
	public Multipart(String boundary) {
	}

	/**
	 * Adds the specified part at the end of the multipart.
	 * @param pMimePart The part to add.
	 */
	public void addPart(DefaultEntity pMimePart) {
		this.parts.add(pMimePart);
		// The part gets this multipart's current parent. A later setParent call updates every part
		// again.
		pMimePart.setParent(this.parent);
	}

	/**
	 * @return the boundary used to delimit parts in this multipart.
	 */
	public String getBoundary() {
		return this.boundary;
	}

	/**
	 * Returns the (potentially empty) preamble of the multipart message.
	 * @return the (potentially empty) preamble of the multipart message.
	 */
	public String getPreamble() {
		return this.preamble;
	}

	/**
	 * Returns a read-only list of the parts.
	 * @return a read-only list of the parts.
	 */
	public List getParts() {
		// A live read-only view, so later addPart calls show up in it.
		return Collections.unmodifiableList(this.parts);
	}

	@Override
	public void setParent(Entity parent) {
		this.parent = parent;
		// Propagates the new entity to every part added so far.
		for (Iterator it = this.parts.iterator(); it.hasNext(); ) {
			((DefaultEntity) it.next()).setParent(parent);
		}
	}

	public Entity getParent() {
		return this.parent;
	}

	private Entity parent = null;
}
