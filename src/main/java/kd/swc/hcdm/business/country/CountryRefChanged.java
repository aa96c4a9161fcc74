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
}
