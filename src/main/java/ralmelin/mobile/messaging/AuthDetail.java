/*
 * Holds the details of one card authorization and converts them to and from a flat JSON object
 * whose keys are short codes. toJSON writes every field, turning the amounts into strings and the
 * timestamp into epoch milliseconds, and it derives a digits-only date under "dtf". fromJSON
 * rebuilds the object from such text. It fills defaults for the core fields and leaves the
 * optional ones alone when their keys are absent. The two methods share only the key constants, so
 * a key must stay the same in both for data to survive a round trip.
 */
package ralmelin.mobile.messaging;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.me.JSONObject;

public class AuthDetail extends Message implements JSONAble {

    /**
     * JSON key names used by both toJSON and fromJSON; changing one breaks reading of text
     * produced with the old key.
     */
    private final String CARD_NUMBER = "cn";
    private final String AUTHORIZATION_NUMBER = "an";
    private final String AUTHORIZATION_AMOUNT = "aa";
    private final String STATUS_DESCRIPTION = "sd";
    private final String DATE_TRANSACTION = "dt";
    private final String DATE_TRANSACTION_FORMATTED = "dtf";
    private final String FORMATTED_DATE_TRANSACTION = "fdt";
    private final String REFERENCES = "ref";
    private final String TYPE = "tp";
    private final String AUTHORIZATION_RRCEXT = "ext";
    private final String IS_SIGNED = "iss";
    private final String PRINTING_INFO = "pin";
    private final String ADD_AMNT = "addA";
    private final String AUTHORIZATION_AMOUNT_AVAILABLE = "ama";
    private final String MESERO = "mes";
    private final String FIELD_1 = "f1";
    private final String FIELD_2 = "f2";
    private final String FIELD_3 = "f3";

    private String printingInfo;
    private int isSigned;
    private String authorizationRRCExt;
    private String references;
    private String type;
    /**
     * Caller-supplied date text; when present and non-empty it takes precedence over
     * dateTransaction for the "dtf" value built in toJSON.
     */
    private String formattedDateTransaction;
    private String cardNumber;
    private String authorizationNumber;
    private double authorizationAmount;
    private String statusDescription;
    private Timestamp dateTransaction;

    private double addAmount;
    private String mesero;
    private String field1;
    private String field2;
    private String field3;
    private double authorizationAmountAvailable;

    public AuthDetail() {
        super();
    }

    public String getPrintingInfo() {
        return printingInfo;
    }

    public void setPrintingInfo(String printingInfo) {
        this.printingInfo = printingInfo;
    }

    public int getIsSigned() {
        return isSigned;
    }

    public void setIsSigned(int isSigned) {
        this.isSigned = isSigned;
    }

    public String getAuthorizationRRCExt() {
        return authorizationRRCExt;
    }

    public void setAuthorizationRRCExt(String authorizationRRCExt) {
        this.authorizationRRCExt = authorizationRRCExt;
    }

    public String getReferences() {
        return references;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormattedDateTransaction() {
        return formattedDateTransaction;
    }

    public void setFormattedDateTransaction(String formattedDateTransaction) {
        this.formattedDateTransaction = formattedDateTransaction;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public double getAuthorizationAmount() {
        return authorizationAmount;
    }

    public void setAuthorizationAmount(double authorizationAmount) {
        this.authorizationAmount = authorizationAmount;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public Timestamp getDateTransaction() {
        return dateTransaction;
    }

    public void setDateTransaction(Timestamp dateTransaction) {
        this.dateTransaction = dateTransaction;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(double addAmount) {
        this.addAmount = addAmount;
    }

    public String getMesero() {
        return mesero;
    }

    public void setMesero(String mesero) {
        this.mesero = mesero;
    }

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    public double getAuthorizationAmountAvailable() {
        return authorizationAmountAvailable;
    }

    public void setAuthorizationAmountAvailable(double authorizationAmountAvailable) {
        this.authorizationAmountAvailable = authorizationAmountAvailable;
    }

    /**
     * Builds the JSON text in a fixed order; string fields are passed to put as they are, and
     * isSigned goes in as an int.
     */
    @Override
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CARD_NUMBER, getCardNumber());
            jsonObject.put(AUTHORIZATION_NUMBER, getAuthorizationNumber());
            // Amounts are written as decimal strings (for example 12.5 becomes "12.5") because
            // fromJSON reads them with getString and parses them back with Double.parseDouble.
            jsonObject.put(AUTHORIZATION_AMOUNT, String.valueOf(getAuthorizationAmount()));
            jsonObject.put(AUTHORIZATION_AMOUNT_AVAILABLE, String.valueOf(getAuthorizationAmountAvailable()));
            // The timestamp is stored as milliseconds since the epoch and is left out entirely
            // when no timestamp is set.
            if (getDateTransaction() != null)
                jsonObject.put(DATE_TRANSACTION, getDateTransaction().getTime());
            // Separators are stripped from the supplied text, so "12-34 56:78" becomes "12345678".
            // The timestamp is used only when that text is null or empty.
            if (getFormattedDateTransaction() != null && getFormattedDateTransaction().length() != 0) {
                jsonObject.put(DATE_TRANSACTION_FORMATTED, getFormattedDateTransaction().replaceAll(" ", "").replaceAll(":", "").replaceAll("-", ""));
            } else if (getDateTransaction() != null) {
                // Fallback formatting gives 14 digits: year, month, day, hour, minute and second,
                // with no separators. Because only the pattern is applied, the formatter's default
                // locale and time zone are used. When both the text and the timestamp are missing,
                // "dtf" is not written.
                SimpleDateFormat f = new SimpleDateFormat();
                f.applyPattern("yyyyMMddHHmmss");
                jsonObject.put(DATE_TRANSACTION_FORMATTED, f.format(getDateTransaction()));
            }
            jsonObject.put(STATUS_DESCRIPTION, getStatusDescription());
            // The unmodified date text is also sent under "fdt", next to the stripped "dtf" form.
            jsonObject.put(FORMATTED_DATE_TRANSACTION, getFormattedDateTransaction());
            jsonObject.put(TYPE, getType());
            jsonObject.put(REFERENCES, getReferences());
            jsonObject.put(AUTHORIZATION_RRCEXT, getAuthorizationRRCExt());
            jsonObject.put(IS_SIGNED, getIsSigned());
            jsonObject.put(PRINTING_INFO, getPrintingInfo());
            // The extra amount is written as a Double, whereas fromJSON reads it through getString
            // and Double.valueOf.
            jsonObject.put(ADD_AMNT, Double.valueOf(getAddAmount()));
            jsonObject.put(MESERO, getMesero());
            jsonObject.put(FIELD_1, getField1());
            jsonObject.put(FIELD_2, getField2());
            jsonObject.put(FIELD_3, getField3());
        } catch (Exception e) {
            // Any exception is only printed, and the JSON built up to that point is still
            // returned, so the output can lack later keys.
            System.out.println(e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Parses the text and overwrites fields in order; cardNumber, authorizationNumber, both
     * amounts, dateTransaction, statusDescription, formattedDateTransaction and
     * authorizationRRCExt are always reset, using a default when the key is missing.
     */
    @Override
    public void fromJSON(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            setCardNumber((jsonObject.has(CARD_NUMBER)) ? jsonObject.getString(CARD_NUMBER) : null);
            setAuthorizationNumber((jsonObject.has(AUTHORIZATION_NUMBER)) ? jsonObject.getString(AUTHORIZATION_NUMBER) : null);
            // A missing amount parses the string "0" and becomes 0.0; the same applies to the
            // available amount on the next line.
            setAuthorizationAmount(Double.parseDouble((jsonObject.has(AUTHORIZATION_AMOUNT)) ? jsonObject.getString(AUTHORIZATION_AMOUNT) : "0"));
            setAuthorizationAmountAvailable(Double.parseDouble((jsonObject.has(AUTHORIZATION_AMOUNT_AVAILABLE)) ? jsonObject.getString(AUTHORIZATION_AMOUNT_AVAILABLE) : "0"));
            // A missing "dt" yields Timestamp(0), the epoch, so dateTransaction is never null
            // after parsing. A later toJSON therefore always writes "dt", and it derives "dtf"
            // from epoch zero when no "fdt" arrived.
            setDateTransaction(new Timestamp((jsonObject.has(DATE_TRANSACTION)) ? jsonObject.getLong(DATE_TRANSACTION) : 0L));
            // The literal "NOT SET" marks a missing status description, and it is used the same
            // way for the RRC extension below.
            setStatusDescription((jsonObject.has(STATUS_DESCRIPTION)) ? jsonObject.getString(STATUS_DESCRIPTION) : "NOT SET");
            // A missing fdt stays null, so a later toJSON builds dtf from the timestamp.
            setFormattedDateTransaction((jsonObject.has(FORMATTED_DATE_TRANSACTION)) ? jsonObject.getString(FORMATTED_DATE_TRANSACTION) : null);
            setAuthorizationRRCExt((jsonObject.has(AUTHORIZATION_RRCEXT)) ? jsonObject.getString(AUTHORIZATION_RRCEXT) : "NOT SET");
            // Optional keys from here on are applied only when present; if a key is absent, the
            // field keeps whatever value it had before this call.
            if (jsonObject.has(IS_SIGNED))
                setIsSigned(jsonObject.getInt(IS_SIGNED));
            if (jsonObject.has(PRINTING_INFO))
                setPrintingInfo(jsonObject.getString(PRINTING_INFO));
            if (jsonObject.has(TYPE))
                setType(jsonObject.getString(TYPE));

            if (jsonObject.has(ADD_AMNT))
                setAddAmount(Double.valueOf(jsonObject.getString(ADD_AMNT)));
            if (jsonObject.has(MESERO))
                setMesero(jsonObject.getString(MESERO));
            if (jsonObject.has(FIELD_1))
                setField1(jsonObject.getString(FIELD_1));
            if (jsonObject.has(FIELD_2))
                setField2(jsonObject.getString(FIELD_2));
            if (jsonObject.has(FIELD_3))
                setField3(jsonObject.getString(FIELD_3));
        } catch (Exception e) {
            // Every failure, including a bad JSON string or an unparsable amount, is rethrown as
            // IllegalArgumentException. Setters that ran before the failure have already changed
            // the object.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Joins the core fields with "-" and ends with a trailing "-"; a null field appears as "null",
     * and the timestamp uses Timestamp's own text form.
     */
    public String toString() {
        return getCardNumber()
                + "-" + getAuthorizationNumber()
                + "-" + getAuthorizationAmount()
                + "-" + getAuthorizationAmountAvailable()
                + "-" + getDateTransaction()
                + "-" + getFormattedDateTransaction()
                + "-" + getStatusDescription() + "-";
    }
}
