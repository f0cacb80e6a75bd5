/**
 * Grid item of type 12, which triggerType12 activates once resources reach 3; its label copies
 * text 189.
 */
public final class HintItem extends GridItem {

	public HintItem(){}

	public HintItem(int span, boolean active) {
		super(12, span, active);
	}

	public final String getLabel() {
		String result;
		result = new String(GameCanvas.texts[189]);
		return result;
	}
}
