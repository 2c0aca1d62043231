/*
 * Stand-in for the vendor's ATOL Driver 10 (ru.atol.drivers10.fptr), which no registry serves.
 * It declares only the calls the app makes (app/atol/AtolUtils); Fptr answers them.
 */
package ru.atol.drivers10.fptr;

/**
 * Every call returns 0 on success and -1 on failure, leaving the error in errorCode() and
 * errorDescription(). Input parameters set with setParam go to the next call and are dropped by
 * it; that call's results are read with the getParam methods.
 */
public interface IFptr {

	String getSettings();
	int setSettings(String settings);

	boolean isOpened();
	int open();
	int close();

	int errorCode();
	String errorDescription();
	int resetError();

	void setParam(int paramId, String value);
	void setParam(int paramId, long value);
	void setParam(int paramId, double value);
	void setParam(int paramId, boolean value);
	void setParam(int paramId, byte[] value);

	String getParamString(int paramId);
	long getParamInt(int paramId);
	boolean getParamBool(int paramId);
	byte[] getParamByteArray(int paramId);

	int readDeviceSetting();
	int writeDeviceSetting();
	int queryData();
	int fnQueryData();
	int processJson();

	int operatorLogin();
	int openShift();
	int report();

	int openReceipt();
	int registration();
	int payment();
	int closeReceipt();
	int cancelReceipt();
	int checkDocumentClosed();
	int continuePrint();

	int cashIncome();
	int cashOutcome();

	int parseMarkingCode();
	int utilFormTlv();
	int beginMarkingCodeValidation();
	int getMarkingCodeValidationStatus();
	int acceptMarkingCode();
	int cancelMarkingCodeValidation();
	int clearMarkingCodeValidationResult();
}
