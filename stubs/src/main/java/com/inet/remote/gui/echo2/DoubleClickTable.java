// Stand-in for the report server's remote GUI framework: a table that would send "dblActionCommand"
// on a double click. That needs a client part the stand-in lacks, so it acts on selection only: as
// with any Echo2 table with action listeners, a click that changes the selection fires an action
// (with a null command).
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Table;
import nextapp.echo2.app.table.TableModel;

public class DoubleClickTable extends Table
{
    public DoubleClickTable( TableModel model )
    {
        super( model );
    }
}
