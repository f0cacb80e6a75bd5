public final class TextTable extends GridItem {
	
	public TextTable(){}
	
	public TextTable(int btnTable, boolean rot) {
		super(2,btnTable,rot);		
	}
	
	/**
	 * Builds a new String from text entry 180 on every call.
	 */
	public final String getTableEntry() {
		return new String(GameCanvas.textData[180]);
	}
}
