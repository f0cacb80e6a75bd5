/**
 * Grid item of type 11 whose reserve triggerType11 compares with a score.
 */
public final class ReserveItem extends GridItem {

	public int reserve;

	public ReserveItem(){}

	public ReserveItem(int span, boolean active, int reserve) {
		super(11, span, active);
		this.reserve = reserve;
	}

	/**
	 * The label is text 188 with XXXX replaced by the reserve.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[188]);
		String ref = "" + this.reserve;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}
}
