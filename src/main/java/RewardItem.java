/**
 * Grid item of type 16, which triggerType16 activates on the ready flag alone; its label copies
 * text 193.
 */
public final class RewardItem extends GridItem {

	public RewardItem(){}

	public RewardItem(int span, boolean active) {
		super(16, span, active);
	}

	public final String getLabel() {
		String result;
		result = new String(GameCanvas.texts[193]);
		return result;
	}

}
