/**
 * Grid item of type 5 whose rate triggerType5 compares with a rate.
 */
public final class RatedItem extends GridItem {

	public int rate;

	public RatedItem(){};

	public RatedItem(int span, boolean active, int rate) {
		super(5, span, active);
		this.rate = rate;
	}

	/**
	 * The label is text 182 with XXXX replaced by the rate.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[182]);
		String ref = "" + this.rate;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}

}
