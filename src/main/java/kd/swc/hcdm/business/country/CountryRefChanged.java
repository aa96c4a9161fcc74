package kd.swc.hcdm.business.country;

import java.util.StringJoiner;

/**
 * A form whose referenced base data belongs to a country: it tells what a change of its country would clear.
 */
public interface CountryRefChanged {

    /**
     * The lines naming the data that no longer fits the form's country; empty when nothing does.
     */
    StringJoiner getChangedInfoOfRefField(boolean isGeneral);

    /**
     * Clears the data of the old country that the form holds outside its own fields (for example in pages it
     * embeds), once the user has confirmed the change of country; true when done.
     */
    default boolean clearCountryRefData() {
        // Nothing is held outside the form's fields by default. CountryHelper ignores the result.
        return true;
    }
}
