package com.cytarel.compensation.application;

import java.util.ArrayList;
import java.util.Map;

/**
 * One claim application, held entirely as strings plus a list of attachment maps. The constructor
 * starts every field at "" and attachments at an empty list, so a fresh instance never returns
 * null.
 */
public class CompensationApplyData {

	private String applyId;           //申請序號
	private String claimantName;      //請領人姓名
	private String idNumber;          //身分證字號
	private String phone;             //連絡電話
	private String email;             //電子郵件信箱
	private String address;           //聯絡地址
	private String bankAccount;       //銀行帳戶
	private String policyNo;          //保單號碼
	private String claimNo;           //理賠案件編號
	private String accidentDate;      //出險日期
	private String reason;            //事故原因描述
	private String remark;            //備註說明
	private String amount;            //理賠金額
	private String bankName;          //銀行名稱
	private String contactTime;       //方便通話時間
	private String note;              //補充說明
	private ArrayList<Map> attachments;  //附件
	private String status;           //申請狀態
	private String channel;          //申請渠道
	private String agentCode;        //業務員代碼
	private String region;

	/**
	 * Unlike most getters here, getRemark and getApplyId return the field as stored, so they
	 * return null if a setter was given null.
	 */
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setAttachments(ArrayList<Map> attachments) {
		this.attachments = attachments;
	}

	/**
	 * The empty defaults let callers concatenate or call length() on any field without a null
	 * check.
	 */
	public CompensationApplyData(){
		applyId          = "";
		claimantName     = "";
		idNumber         = "";
		phone            = "";
		email            = "";
		address          = "";
		bankAccount      = "";
		policyNo         = "";
		claimNo          = "";
		accidentDate     = "";
		reason           = "";
		remark 			 = "";
		amount           = "";
		bankName         = "";
		contactTime      = "";
		note             = "";
		attachments      = new ArrayList<Map>();
		status           = "";
		channel          = "";
		agentCode        = "";
		region           = "";
	}

	public String getApplyId() {
		return applyId;
	}

	public void setApplyId(String applyId) {
		this.applyId = applyId;
	}

	/**
	 * The guard maps null from the setter back to "", so callers always get a non-null string. The
	 * getters below repeat this pattern.
	 */
	public String getClaimantName() {
		if(this.claimantName == null){
			return "";
		}
		return claimantName;
	}

	public void setClaimantName(String claimantName) {
		this.claimantName = claimantName;
	}

	public String getIdNumber() {
		if(this.idNumber == null){
			return "";
		}
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getPhone() {
		if(this.phone == null){
			return "";
		}
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		if(this.email == null){
			return "";
		}
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		if(this.address == null){
			return "";
		}
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBankAccount() {
		if(this.bankAccount == null){
			return "";
		}
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public String getPolicyNo() {
		if(this.policyNo == null){
			return "";
		}
		return policyNo;
	}

	public void setPolicyNo(String policyNo) {
		this.policyNo = policyNo;
	}

	public String getClaimNo() {
		if(this.claimNo == null){
			return "";
		}
		return claimNo;
	}

	public void setClaimNo(String claimNo) {
		this.claimNo = claimNo;
	}

	public String getAccidentDate() {
		if(this.accidentDate == null){
			return "";
		}
		return accidentDate;
	}

	public void setAccidentDate(String accidentDate) {
		this.accidentDate = accidentDate;
	}
	
	public String getAmount() {
		if(this.amount == null){
			return "";
		}
		return amount;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getBankName() {
		if(this.bankName == null){
			return "";
		}
		return bankName;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getContactTime() {
		if(this.contactTime == null){
			return "";
		}
		return contactTime;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getNote() {
		if(this.note == null){
			return "";
		}
		return note;
	}

	public void setContactTime(String contactTime) {
		this.contactTime = contactTime;
	}

	/**
	 * When the field is null, this returns a new empty list each time and stores nothing. Items
	 * added to that returned list are lost; use setAttachments to keep a list.
	 */
	public ArrayList<Map> getAttachments() {
		if(this.attachments == null){
			return new ArrayList<Map>();
		}
		return attachments;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getStatus() {
		if(this.status == null){
			return "";
		}
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getChannel() {
		if(this.channel == null){
			return "";
		}
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getAgentCode() {
		if(this.agentCode == null){
			return "";
		}
		return agentCode;
	}

	public void setAgentCode(String agentCode) {
		this.agentCode = agentCode;
	}

	public String getRegion() {
		if(this.region == null){
			return "";
		}
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
