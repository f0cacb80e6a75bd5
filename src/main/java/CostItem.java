/**
 * Grid item of type 4 whose cost threshold triggerType4 compares with a score.
 */
public final class CostItem extends GridItem {

	public int cost;

	public CostItem() {
	}

	public CostItem(int span, boolean active, int cost) {
		super(4, span, active);
		this.cost = cost;
	}

	/**
	 * The label is text 178 with XXXX replaced by the cost.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[178]);
		String ref = "" + this.cost;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}
}
