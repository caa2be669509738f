/*
 * Describes a failed rendering as a ViewerException that carries either only a message or the
 * prompts the report still needs. isNeedPrompts tells the two cases apart by whether the prompt
 * list is empty. getPromptPage turns that list into a self-posting HTML form with one table row
 * per prompt, escaping every inserted text with esc.
 */
package com.inet.adhoc.viewer;

import com.inet.viewer.PromptData;
import com.inet.viewer.PromptValue;
import com.inet.viewer.ViewerException;

import java.util.Collections;
import java.util.List;

/**
 * A failed rendering: an error answer of the server, or the prompts the report still needs.
 */
@SuppressWarnings( "serial" )
public class WrapException extends ViewerException
{
    private final List<PromptData> prompts;

    /**
     * @param prompts the prompts still needed, null for an error
     */
    public WrapException( String message, List<PromptData> prompts )
    {
        super( message );
        // A null list becomes an empty one, so isNeedPrompts answers false and getPrompts and
        // getPromptPage iterate nothing instead of failing.
        this.prompts = prompts != null ? prompts : Collections.emptyList();
    }

    public boolean isNeedPrompts()
    {
        return !prompts.isEmpty();
    }

    public Iterable<PromptData> getPrompts()
    {
        return prompts;
    }

    /**
     * @return an HTML form with a field prompt&lt;Name&gt; per prompt (a select if it has default values) that posts to the
     *         page's own URL
     */
    public String getPromptPage()
    {
        StringBuilder sb = new StringBuilder( "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Prompts</title></head><body>"
                        + "<form method=\"post\" action=\"\"><table>" );
        for( PromptData p : prompts )
        {
            // The escaped field name serves as both id and name, e.g. a prompt Year gives
            // promptYear.
            String name = esc( "prompt" + p.getName() );
            sb.append( "<tr><td><label for=\"" ).append( name ).append( "\">" ).append( esc( p.getName() ) ).append( "</label></td><td>" );
            if( p.getDefaultValues().isEmpty() )
            {
                int t = p.getType();
                // The type code only picks the placeholder pattern; any code other than 9, 10 or
                // 15 gets an empty placeholder.
                String hint = t == 9 ? "yyyy-MM-dd" : t == 10 ? "HH:mm:ss" : t == 15 ? "yyyy-MM-dd HH:mm:ss" : "";
                sb.append( "<input type=\"text\" id=\"" ).append( name ).append( "\" name=\"" ).append( name ).append( "\" placeholder=\"" ).append( hint )
                  .append( "\">" );
            }
            else
            {
                sb.append( "<select id=\"" ).append( name ).append( "\" name=\"" ).append( name ).append( "\">" );
                for( Object v : p.getDefaultValues() )
                {
                    // A default value may be a PromptValue with its own description or a plain
                    // object; the option shows the description when present, else the value's
                    // text.
                    Object value = v instanceof PromptValue ? ( (PromptValue)v ).getValue() : v;
                    String desc = v instanceof PromptValue ? ( (PromptValue)v ).getDescription() : null;
                    sb.append( "<option value=\"" ).append( esc( String.valueOf( value ) ) ).append( "\">" )
                      .append( esc( desc != null ? desc : String.valueOf( value ) ) ).append( "</option>" );
                }
                sb.append( "</select>" );
            }
            sb.append( "</td></tr>" );
        }
        return sb.append( "</table><input type=\"submit\" value=\"OK\"></form></body></html>" ).toString();
    }

    private static String esc( String s )
    {
        // & is replaced first so the entities added by the later replacements are not escaped
        // twice; "<a>" becomes "&lt;a&gt;".
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
