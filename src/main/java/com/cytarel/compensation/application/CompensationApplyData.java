package com.cytarel.compensation.application;

import java.util.ArrayList;
import java.util.Map;

/**
 * One claim application, held entirely as strings plus a list of accident-condition maps. The
 * constructor starts every field at "" and conditionList at an empty list, so a fresh instance
 * never returns null. Each field carries the Intent extra or record key named beside it.
 */
public class CompensationApplyData {

	private String folderName;             //folderName (申請資料夾名稱)
	private String identificationType;     //IDNTFCTN_TYPE (身分證類型)
	private String insuredId;              //INSURED_ID (身分證字號)
	private String insuredBirthday;        //INSURED_BIRTHDAY (出生日期)
	private String insuredDateTime;        //INSURED_DATE_TIME (出險日期)
	private String carNo;                  //CAR_NO (保單車號)
	private String applyDivNo;             //APPLLTE_DIV_NO (理賠據點)
	private String accidentProcess;        //ACCIDENT_PROCESS
	private String productCode;            //PRODUCT_CODE
	private String reportFrom;             //REPORT_FROM
	private String caseKind;               //CASE_KIND (案件類別)
	private String driverName;             //DRIVER_NAME
	private String driverPhone;            //DRIVER_PHONE
	private String driverEmail;            //DRIVER_EMAIL
	private String driverMarriage;         //DRIVER_MARRIAGE
	private String driverRelativeInsured;  //DRIVER_RELATIVE_INSURED
	private ArrayList<Map> conditionList;  //arrayConditionList (事故樣態)
	private String insuredPlace;           //INSURED_PLACE
	private String insuredContext;         //INSURED_CONTEXT
	private String driverId;               //DRIVER_ID
	private String driverBirthday;         //DRIVER_BIRTHDAY

	/**
	 * Unlike most getters here, getDriverName and getFolderName return the field as stored, so they
	 * return null if a setter was given null.
	 */
	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setConditionList(ArrayList<Map> conditionList) {
		this.conditionList = conditionList;
	}

	/**
	 * The empty defaults let callers concatenate or call length() on any field without a null
	 * check.
	 */
	public CompensationApplyData(){
		folderName             = "";
		identificationType     = "";
		insuredId              = "";
		insuredBirthday        = "";
		insuredDateTime        = "";
		carNo                  = "";
		applyDivNo             = "";
		accidentProcess        = "";
		productCode            = "";
		reportFrom             = "";
		caseKind               = "";
		driverName             = "";
		driverPhone            = "";
		driverEmail            = "";
		driverMarriage         = "";
		driverRelativeInsured  = "";
		conditionList          = new ArrayList<Map>();
		insuredPlace           = "";
		insuredContext         = "";
		driverId               = "";
		driverBirthday         = "";
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * The guard maps null from the setter back to "", so callers always get a non-null string. The
	 * getters below repeat this pattern.
	 */
	public String getIdentificationType() {
		if(this.identificationType == null){
			return "";
		}
		return identificationType;
	}

	public void setIdentificationType(String identificationType) {
		this.identificationType = identificationType;
	}

	public String getInsuredId() {
		if(this.insuredId == null){
			return "";
		}
		return insuredId;
	}

	public void setInsuredId(String insuredId) {
		this.insuredId = insuredId;
	}

	public String getInsuredBirthday() {
		if(this.insuredBirthday == null){
			return "";
		}
		return insuredBirthday;
	}

	public void setInsuredBirthday(String insuredBirthday) {
		this.insuredBirthday = insuredBirthday;
	}

	public String getInsuredDateTime() {
		if(this.insuredDateTime == null){
			return "";
		}
		return insuredDateTime;
	}

	public void setInsuredDateTime(String insuredDateTime) {
		this.insuredDateTime = insuredDateTime;
	}

	public String getCarNo() {
		if(this.carNo == null){
			return "";
		}
		return carNo;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}

	public String getApplyDivNo() {
		if(this.applyDivNo == null){
			return "";
		}
		return applyDivNo;
	}

	public void setApplyDivNo(String applyDivNo) {
		this.applyDivNo = applyDivNo;
	}

	public String getAccidentProcess() {
		if(this.accidentProcess == null){
			return "";
		}
		return accidentProcess;
	}

	public void setAccidentProcess(String accidentProcess) {
		this.accidentProcess = accidentProcess;
	}

	public String getProductCode() {
		if(this.productCode == null){
			return "";
		}
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getReportFrom() {
		if(this.reportFrom == null){
			return "";
		}
		return reportFrom;
	}

	public void setReportFrom(String reportFrom) {
		this.reportFrom = reportFrom;
	}
	
	public String getDriverPhone() {
		if(this.driverPhone == null){
			return "";
		}
		return driverPhone;
	}

	public void setCaseKind(String caseKind) {
		this.caseKind = caseKind;
	}

	public String getDriverEmail() {
		if(this.driverEmail == null){
			return "";
		}
		return driverEmail;
	}

	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}

	public String getDriverMarriage() {
		if(this.driverMarriage == null){
			return "";
		}
		return driverMarriage;
	}

	public void setDriverEmail(String driverEmail) {
		this.driverEmail = driverEmail;
	}

	public String getDriverRelativeInsured() {
		if(this.driverRelativeInsured == null){
			return "";
		}
		return driverRelativeInsured;
	}

	public void setDriverMarriage(String driverMarriage) {
		this.driverMarriage = driverMarriage;
	}

	/**
	 * When the field is null, this returns a new empty list each time and stores nothing. Items
	 * added to that returned list are lost; use setConditionList to keep a list.
	 */
	public ArrayList<Map> getConditionList() {
		if(this.conditionList == null){
			return new ArrayList<Map>();
		}
		return conditionList;
	}

	public void setDriverRelativeInsured(String driverRelativeInsured) {
		this.driverRelativeInsured = driverRelativeInsured;
	}

	public String getInsuredPlace() {
		if(this.insuredPlace == null){
			return "";
		}
		return insuredPlace;
	}

	public void setInsuredPlace(String insuredPlace) {
		this.insuredPlace = insuredPlace;
	}

	public String getInsuredContext() {
		if(this.insuredContext == null){
			return "";
		}
		return insuredContext;
	}

	public void setInsuredContext(String insuredContext) {
		this.insuredContext = insuredContext;
	}

	public String getDriverId() {
		if(this.driverId == null){
			return "";
		}
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	public String getDriverBirthday() {
		if(this.driverBirthday == null){
			return "";
		}
		return driverBirthday;
	}

	public void setDriverBirthday(String driverBirthday) {
		this.driverBirthday = driverBirthday;
	}
}
