package com.inet.adhoc.base.page;

/**
 * The pages of the wizard in their order.
 */
public enum PageType
{
    Datasource, VisualLinking, Groups, Summary, Filter, Crosstab, Chart, MailingLabel, Document
}
