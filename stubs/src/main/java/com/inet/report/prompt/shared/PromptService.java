// Stand-in for the reporting engine's GWT service of the HTML prompt dialog (cascading prompts).
package com.inet.report.prompt.shared;

import java.util.Date;

import com.google.gwt.user.client.rpc.RemoteService;

public interface PromptService extends RemoteService
{
    /** Rows of {value formula, description} for the prompt name, given the values of its parents. */
    String[][] getCascadingDefaultValues( String reportLocation, String name, String[] parentValues, String[] parentNames );

    Date getTime();
}
