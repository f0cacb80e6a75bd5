/**
 * Grid item of type 9 holding a count, which triggerType9 does not read.
 */
public final class CountedItem extends GridItem {

	public int count;

	public CountedItem(){}

	public CountedItem(int span, boolean active, int count) {
		super(9, span, active);
		this.count = count;
	}

	/**
	 * The label is text 186 with XXXX replaced by the count.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[186]);
		String ref = "" + this.count;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}
}
