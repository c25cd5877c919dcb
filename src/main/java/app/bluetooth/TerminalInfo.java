package app.bluetooth;

/**
 * 终端信息
 */
public class TerminalInfo {

	//日期
	public String mDate;
	// 终端号
	public String terminalNo;
	//SDK版本号
	public String sdkVersion;
	//声音版本号
	public String audioVersion;
	//终端品牌
	public String brand;
	//终端型号
	public String model;
	// MCR测试结果
	public String mcrResult;
	// ICC测试结果
	public String iccResult;
	//获取终端号测试结果
	public String getTerminalNoResult;
	//获取通讯方式
	public String communicationMode;
	// DL测试结果， T/F
	public boolean dlResult;
	//营业时间
	public String tradingHours;

	/**
	 * The setters store values unchecked, so any field may be null.
	 */
	public void setMcrResult(String mcrResult) {
		this.mcrResult = mcrResult;
	}
	public void setIccResult(String iccResult) {
		this.iccResult = iccResult;
	}
	public void setGetTerminalNoResult(String getTerminalNoResult) {
		this.getTerminalNoResult = getTerminalNoResult;
	}
	public void setTradingHours(String tradingHours) {
		this.tradingHours = tradingHours;
	}
	public void setCommunicationMode(String communicationMode) {
		this.communicationMode = communicationMode;
	}


	/**
	 * @param date the mDate to set
	 */
	public void setDate(String date) {
		mDate = date;
	}

	/**
	 * @param terminalNo the terminalNo to set
	 */
	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	/**
	 * @param sdkVersion the sdkVersion to set
	 */
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * @param audioVersion the audioVersion to set
	 */
	public void setAudioVersion(String audioVersion) {
		this.audioVersion = audioVersion;
	}

	/**
	 * @param brand the brand to set
	 */
	public void setBrand(String brand) {
		this.brand = brand;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @param dlResult the dlResult to set
	 */
	public void setDlResult(boolean dlResult) {
		this.dlResult = dlResult;
	}

	/**
	 * Values are inserted as-is without escaping, and null fields appear as the quoted text null.
	 * Some keys differ from field names, e.g. MCRResult, ICCResutl and DLResult, and dlResult is
	 * written as quoted true or false.
	 */
	@Override
	public String toString() {
		return "{\"mDate\":\"" + mDate + "\",\"terminalNo\":\"" + terminalNo
				+ "\",\"sdkVersion\":\"" + sdkVersion + "\",\"audioVersion\":\""
				+ audioVersion + "\",\"brand\":\"" + brand + "\",\"model\":\"" + model
				+ "\",\"MCRResult\":\"" + mcrResult
				+ "\",\"ICCResutl\":\"" + iccResult
				+ "\",\"GetterminalNoResult\":\"" + getTerminalNoResult
				+ "\",\"communicationMode\":\"" + communicationMode
				+ "\",\"DLResult\":\"" + dlResult
				+ "\",\"tradingHours\":\"" + tradingHours + "\"}";
	}


}
