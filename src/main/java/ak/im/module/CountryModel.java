/*
 * Holds a country's name, dialing number and region, plus a pinyin spelling and a first letter
 * taken from the name. The constructor sets only the name, number and region, so the pinyin and
 * first letter stay null until their setters are called.
 */
package ak.im.module;

/**
 * A country of the phone-number picker, with its pinyin for sorting.
 */
public class CountryModel {
    private String countryName;
    private String countryNumber;
    private String countryRegion;
    private String countryNamePinYin;
    private String countryNameFirstLetter;

    public CountryModel(String countryName, String countryNumber, String countryRegion) {
        this.countryName = countryName;
        this.countryNumber = countryNumber;
        this.countryRegion = countryRegion;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryNumber() {
        return countryNumber;
    }

    public String getCountryNamePinYin() {
        return countryNamePinYin;
    }

    public void setCountryNamePinYin(String countryNamePinYin) {
        this.countryNamePinYin = countryNamePinYin;
    }

    public String getCountryNameFirstLetter() {
        return countryNameFirstLetter;
    }

    public void setCountryNameFirstLetter(String countryNameFirstLetter) {
        this.countryNameFirstLetter = countryNameFirstLetter;
    }

    /**
     * The number is kept as text exactly as given; nothing here parses or checks it.
     */
    public void setCountryNumber(String countryNumber) {
        this.countryNumber = countryNumber;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /** The region code, such as "GB". */
    public String getRegion() {
        // Returns the same field as getCountryRegion, so the two getters always agree.
        return countryRegion;
    }

    public String getCountryRegion() {
        return countryRegion;
    }

    public void setCountryRegion(String countryRegion) {
        this.countryRegion = countryRegion;
    }
}
