/*
 * Wraps the "Config" SharedPreferences file with typed getters and setters, one key per value.
 * Every setter commits synchronously and ignores the boolean result. Getters return the key's
 * default when nothing was stored, mostly null but sometimes an empty string, "0", "{}" or a
 * boolean.
 */
package com.tordador.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class DataConfig {
	private SharedPreferences spf;

	public DataConfig(final Context ctx) {
		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		spf = ctx.getSharedPreferences("Config", 0);
	}

	public void setIsFirst(boolean value) {
		spf.edit().putBoolean("isFirstTime", value).commit();
	}

	public boolean getIsFirst() {
		// Defaults to true, so a fresh install reads as the first run until setIsFirst(false) is
		// called.
		return spf.getBoolean("isFirstTime", true);
	}

	public void setADInfo(String value) {
		spf.edit().putString("AD", value).commit();
	}

	public String getADInfo() {
		// The default is the text of an empty JSON object, "{}", so callers can parse it without a
		// null check.
		return spf.getString("AD", new JSONObject().toString());
	}

	public void setCustCity(String value) {
		spf.edit().putString("CustCity", value).commit();
	}

	public String getCustCity() {
		// Defaults to an empty string, not null, unlike most getters here.
		return spf.getString("CustCity", "");
	}


	public void setCrashName(String value) {
		spf.edit().putString("CrashName", value).commit();
	}

	public String getCrashName() {
		return spf.getString("CrashName", null);
	}

	public void saveJsVersion(String value) {
		spf.edit().putString("JSVERSION", value).commit();
	}

	public String getJsVersion() {
		// Defaults to "0" rather than null when no version has been saved.
		return spf.getString("JSVERSION","0");
	}

	public void saveHTML5(String value) {
		spf.edit().putString("HTML5", value).commit();
	}

	public String getHTML5() {
		return spf.getString("HTML5",null);
	}

	public void saveUserDate(String value) {
		spf.edit().putString("date", value).commit();
	}

	public String getUserDate() {
		return spf.getString("date", null);
	}

	public void saveUserToken(String value) {
		spf.edit().putString("userToken", value).commit();
	}

	public String getUserToken() {
		return spf.getString("userToken", null);
	}

	public void setCustName(String value) {
		spf.edit().putString("CUST_NAME", value).commit();
	}

	public String getCustName() {
		return spf.getString("CUST_NAME", null);
	}

	public void setPushMessage(String value) {
		spf.edit().putString("PUSH_MESSAGE", value).commit();
	}

	public String getPushMessage() {
		return spf.getString("PUSH_MESSAGE", null);
	}

	public void saveCustId(String value) {
		spf.edit().putString("CustId", value).commit();
	}

	public void saveCarNameUpkeep(String value) {
		spf.edit().putString("CARNAME", value).commit();
	}

	public String getCarNameUpkeep() {
		return spf.getString("CARNAME", null);
	}

	public void saveAddr(String value) {
		// The key "addr" is separate from the "Addr" key used by setCityAddr, because preference
		// keys are case-sensitive.
		spf.edit().putString("addr", value).commit();
	}
     public boolean isHideShade(){
		return spf.getBoolean("hideShade",false);
	}
	 /**
	  * Both hide flags default to false until set, so isHideShade and isHideTip return false on a
	  * fresh install.
	  */
	 public void hideShade(Boolean value){
		spf.edit().putBoolean("hideShade",value).commit();
	}
	public boolean isHideTip(){
		return spf.getBoolean("hideTip",false);
	}
	public void hideTip(Boolean value){
		spf.edit().putBoolean("hideTip",value).commit();
	}
	public String getAddr() {
		return spf.getString("addr", null);
	}

	public String getCustId() {
		return spf.getString("CustId", null);
	}

	public void saveUserImg(String value) {
		spf.edit().putString("userImg", value).commit();
	}

	public String getUserImg() {
		return spf.getString("userImg", null);
	}

	public void setKeepupImg(JSONObject JsonObj) {
		spf.edit().putString("KeepupImg", JsonObj.toString()).commit();
	}

	public String getKeepupImg() {
		return spf.getString("KeepupImg", null);
	}

	public void setCityAddr(String value){
		spf.edit().putString("Addr",value).commit();
	}

	public String getCityAddr(){
		return spf.getString("Addr",null);
	}

	public void setCityArea(String value){
		spf.edit().putString("Area",value).commit();
	}

	public String getCityArea(){
		return spf.getString("Area",null);
	}

	/**
	 * Stores JsonObj.toString(), so a null argument throws. getSubscribeDate returns the raw text
	 * for the caller to parse.
	 */
	public void setSubscribeDate(JSONObject JsonObj) {
		spf.edit().putString("SubscribeDate", JsonObj.toString()).commit();
	}

	public String getSubscribeDate() {
		return spf.getString("SubscribeDate", null);
	}


	/**
	 * 保存车辆信息
	 * @param jsobj
	 */
	public void saveCustomerCar(JSONObject jsobj){
		if(jsobj != null){
			spf.edit().putString("Carinfo", jsobj.toString()).commit();
		}else{
			// In SharedPreferences, putString with null acts like remove, so getCustomerCar then
			// returns its default "".
			spf.edit().putString("Carinfo", null).commit();
		}
	}

	public void saveDefaultCar(JSONObject jsobj){
		if(jsobj != null){
			spf.edit().putString("Carfo", jsobj.toString()).commit();
		}else{
			spf.edit().putString("Carfo", null).commit();
		}
	}


	/**
	 * With a non-null argument this overwrites "Carinfo" exactly as saveCustomerCar does; only
	 * null removes the entry.
	 */
	public void deleteCustomerCar(JSONObject jsobj){
		if(jsobj != null){
			spf.edit().putString("Carinfo", jsobj.toString()).commit();
		}else{
			spf.edit().remove("Carinfo").commit();
		}
	}

	/**获取信息
	 * @return
	 */
	public String getCustomerCar(){
		return spf.getString("Carinfo", "");
	}

	/**
	 * Reads "Carfo", the separate key written by saveDefaultCar, not "Carinfo".
	 */
	public String getDefaultCar(){
		return spf.getString("Carfo", "");
	}
}
