package com.inet.adhoc.base.i18n;

/**
 * The error codes of ad hoc answers; each has the text key "error." + name.
 */
public enum ErrorCodes
{
    forbidden, adhocInactive, internalError, plusVersionRequired, invalidRequest, unknownCommand, noDatasource,
    datasourceNotFound, reportNotFound, uploadTooLarge, uploadDisabled, savingDisabled, renderFailed;

    /**
     * @return the text key
     */
    public String getI18nKey()
    {
        return "error." + name();
    }
}
