package mime.field;

/**
 * A header field: its name and its body, written as "Name: body".
 */
public class Field {

	private final String name;

	private final String body;

	public Field(String name, String body) {
		this.name = name;
		this.body = body;
	}

	public String getName() {
		return this.name;
	}

	public String getBody() {
		return this.body;
	}

	/**
	 * The value of a "; key=value" parameter of the body, without quotes, or null.
	 */
	protected String getParameter(String key) {
		String[] items = this.body.split(";");
		for (int i = 1; i < items.length; i++) {
			int eq = items[i].indexOf('=');
			if (eq > 0 && items[i].substring(0, eq).trim().equalsIgnoreCase(key)) {
				return items[i].substring(eq + 1).trim().replace("\"", "");
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return this.name + ": " + this.body;
	}
}
