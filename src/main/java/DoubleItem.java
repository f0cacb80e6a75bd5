/**
 * Grid item of type 6 holding two numbers; triggerType6 compares only first with a rate.
 */
public final class DoubleItem extends GridItem {

	public int first;

	public int second;

	public DoubleItem(){};

	public DoubleItem(int span, boolean active, int first, int second) {
		super(6, span, active);
		this.first = first;
		this.second = second;
	}

	/**
	 * Fills XXXX with first, then YYYY with second in that result; if XXXX is missing, the second
	 * pass still works on the original text.
	 */
	public final String getLabel() {
		String out = new String(GameCanvas.texts[185]);
		String ref = "" + this.first;
		String template = out;
		String marker = "XXXX";
		int pos = template.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(template, marker, ref);
		}
		ref = "" + this.second;
		template = out;
		marker = "YYYY";
		pos = template.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(template, marker, ref);
		}
		return out;
	}

}
