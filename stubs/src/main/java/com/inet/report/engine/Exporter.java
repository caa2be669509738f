// Stand-in for the reporting engine's export: writes the text pages (pdf, ps, rtf, images) or the
// report rows (csv, xml, xls, xlsx, ods) of an Engine run.
package com.inet.report.engine;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.inet.report.engine.Engine.Band;

class Exporter
{
    private static final String[] TYPES = { "HHeader", "GGroup", "DDetail", "SSum", "TCaption", "XTable" };

    /** characters a Latin-1 font can show; others become '?' */
    private static String latin( String text )
    {
        StringBuilder builder = new StringBuilder();
        for( char character : text.toCharArray() )
        {
            builder.append( character < 32 || ( character > 126 && character < 160 ) || character > 255 ? '?' : character );
        }
        return builder.toString();
    }

    /** the longest line of the pages, padded with spaces to the default line width */
    static String widestLine( List<List<String>> pages )
    {
        String widest = "";
        for( List<String> page : pages )
        {
            for( String line : page )
            {
                widest = line.length() > widest.length() ? line : widest;
            }
        }
        return widest + " ".repeat( Math.max( 0, Engine.DEFAULT_LINE_WIDTH - widest.length() ) );
    }

    /** the page width in points: the report's widest line in 8 pt Courier plus the two 0.5" margins, never narrower than A4 */
    private static float pageWidth( List<List<String>> pages )
    {
        return Math.max( 595, 4.8f * widestLine( pages ).length() + 72 );
    }

    /** the pages in 8 pt Courier, each page as wide as the report's widest line needs */
    static byte[] pdf( List<List<String>> pages, String title, String author ) throws IOException
    {
        try( PDDocument document = new PDDocument() )
        {
            PDType1Font font = new PDType1Font( Standard14Fonts.FontName.COURIER );
            PDRectangle size = new PDRectangle( Math.max( PDRectangle.A4.getWidth(), pageWidth( pages ) ), PDRectangle.A4.getHeight() );
            for( List<String> page : pages )
            {
                PDPage pdfPage = new PDPage( size );
                document.addPage( pdfPage );
                try( PDPageContentStream stream = new PDPageContentStream( document, pdfPage ) )
                {
                    stream.beginText();
                    stream.setFont( font, 8 );
                    stream.setLeading( 10 );
                    stream.newLineAtOffset( 36, 798 );
                    for( String line : page )
                    {
                        stream.showText( latin( line ) );
                        stream.newLine();
                    }
                    stream.endText();
                }
            }
            document.getDocumentInformation().setTitle( title );
            document.getDocumentInformation().setAuthor( author );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save( out );
            return out.toByteArray();
        }
    }

    /** hand-written PostScript; level 2 and 3 show Latin-1, level 1 ASCII */
    static byte[] ps( List<List<String>> pages, int level, String title )
    {
        StringBuilder builder = new StringBuilder( "%!PS-Adobe-3.0\n%%Title: " ).append( title == null ? "" : latin( title ) ).append( "\n%%Pages: " ).append( pages.size() )
                        .append( "\n%%BoundingBox: 0 0 " ).append( (int)Math.ceil( pageWidth( pages ) ) ).append( " 842\n%%LanguageLevel: " ).append( level ).append( "\n%%EndComments\n" );
        if( level > 1 )
        {
            builder.append( "/Courier findfont dup length dict begin {1 index /FID ne {def} {pop pop} ifelse} forall\n"
                            + "/Encoding ISOLatin1Encoding def currentdict end /CourierL1 exch definefont pop\n" );
        }
        int number = 0;
        for( List<String> page : pages )
        {
            number++;
            builder.append( "%%Page: " ).append( number ).append( ' ' ).append( number ).append( level > 1 ? "\n/CourierL1" : "\n/Courier" ).append( " findfont 8 scalefont setfont\n" );
            int y = 798;
            for( String line : page )
            {
                builder.append( "36 " ).append( y ).append( " moveto (" );
                for( char character : latin( line ).toCharArray() )
                {
                    if( character > 126 )
                    {
                        builder.append( level > 1 ? String.format( "\\%03o", (int)character ) : "?" );
                    }
                    else
                    {
                        builder.append( character == '(' || character == ')' || character == '\\' ? "\\" : "" ).append( character );
                    }
                }
                builder.append( ") show\n" );
                y -= 10;
            }
            builder.append( "showpage\n" );
        }
        return builder.append( "%%EOF\n" ).toString().getBytes( StandardCharsets.ISO_8859_1 );
    }

    /** the pages in 8 pt Courier New on paper as wide as the report's widest line needs; a page break between pages */
    static byte[] rtf( List<List<String>> pages )
    {
        StringBuilder builder = new StringBuilder( "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fmodern Courier New;}}"
                        + "\\paperw" ).append( Math.max( 11906, Math.round( 20 * pageWidth( pages ) ) ) )
                                        .append( "\\paperh16838\\margl720\\margr720\\margt720\\margb720\n\\pard\\f0\\fs16\\sl-200\\slmult0\n" );
        for( int i = 0; i < pages.size(); i++ )
        {
            if( i > 0 )
            {
                builder.append( "\\page\n" );
            }
            for( String line : pages.get( i ) )
            {
                for( char character : line.toCharArray() )
                {
                    if( character > 127 )
                    {
                        builder.append( "\\u" ).append( (int)(short)character ).append( '?' );
                    }
                    else
                    {
                        builder.append( character == '\\' || character == '{' || character == '}' ? "\\" : "" ).append( character );
                    }
                }
                builder.append( "\\par\n" );
            }
        }
        return builder.append( "}\n" ).toString().getBytes( StandardCharsets.US_ASCII );
    }

    /** a line per band, its cells separated by the delimiter, quoted where needed */
    static byte[] csv( List<Band> bands, String delimiter )
    {
        StringBuilder builder = new StringBuilder();
        for( Band band : bands )
        {
            for( int i = 0; i < band.cells.length; i++ )
            {
                String text = Engine.format( band.cells[i] );
                if( text.contains( delimiter ) || text.contains( "\"" ) || text.contains( "\n" ) || text.contains( "\r" ) )
                {
                    text = '"' + text.replace( "\"", "\"\"" ) + '"';
                }
                builder.append( i > 0 ? delimiter : "" ).append( text );
            }
            builder.append( "\r\n" );
        }
        return builder.toString().getBytes( StandardCharsets.UTF_8 );
    }

    /** the text with XML's special characters as entities; control characters other than tab and line feed left out */
    private static String escape( String text )
    {
        StringBuilder builder = new StringBuilder();
        for( char character : text.toCharArray() )
        {
            switch( character )
            {
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                default:
                    if( character >= 32 || character == '\t' || character == '\n' )
                    {
                        builder.append( character );
                    }
            }
        }
        return builder.toString();
    }

    /** a Row element per band with its type, level and cells */
    static byte[] xml( List<Band> bands, String title )
    {
        StringBuilder builder = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Report title=\"" ).append( escape( title == null ? "" : title ) )
                        .append( "\">\n" );
        for( Band band : bands )
        {
            for( String type : TYPES )
            {
                if( type.charAt( 0 ) == band.kind )
                {
                    builder.append( "<Row type=\"" ).append( type.substring( 1 ) ).append( "\" level=\"" ).append( band.level ).append( "\">" );
                    for( Object cell : band.cells )
                    {
                        builder.append( "<Cell>" ).append( escape( Engine.format( cell ) ) ).append( "</Cell>" );
                    }
                    builder.append( "</Row>\n" );
                }
            }
        }
        return builder.append( "</Report>\n" ).toString().getBytes( StandardCharsets.UTF_8 );
    }

    /** a sheet row per band, numbers as numbers; xls holds the first 65536 bands */
    static byte[] xls( List<Band> bands, boolean xlsx ) throws IOException
    {
        try( Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook() )
        {
            Sheet sheet = workbook.createSheet( "Report" );
            for( int rowIndex = 0; rowIndex < bands.size() && ( xlsx || rowIndex < 65536 ); rowIndex++ )
            {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow( rowIndex );
                Object[] cells = bands.get( rowIndex ).cells;
                for( int i = 0; i < cells.length; i++ )
                {
                    Cell cell = row.createCell( i );
                    if( cells[i] instanceof Number && Engine.decimal( cells[i] ) != null )
                    {
                        cell.setCellValue( ( (Number)cells[i] ).doubleValue() );
                    }
                    else if( cells[i] instanceof Boolean )
                    {
                        cell.setCellValue( (Boolean)cells[i] );
                    }
                    else if( cells[i] != null )
                    {
                        cell.setCellValue( Engine.format( cells[i] ) );
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write( out );
            return out.toByteArray();
        }
    }

    /** an OpenDocument spreadsheet: a table row per band, numbers as floats */
    static byte[] ods( List<Band> bands ) throws IOException
    {
        StringBuilder builder = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-content"
                        + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
                        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\"><office:body><office:spreadsheet>"
                        + "<table:table table:name=\"Report\">\n" );
        for( Band band : bands )
        {
            builder.append( "<table:table-row>" );
            for( Object cell : band.cells )
            {
                String text = escape( Engine.format( cell ) );
                builder.append( cell instanceof Number && Engine.decimal( cell ) != null
                                ? "<table:table-cell office:value-type=\"float\" office:value=\"" + Engine.decimal( cell ).toPlainString() + "\">"
                                : "<table:table-cell office:value-type=\"string\">" ).append( "<text:p>" ).append( text ).append( "</text:p></table:table-cell>" );
            }
            builder.append( band.cells.length == 0 ? "<table:table-cell/>" : "" ).append( "</table:table-row>\n" );
        }
        builder.append( "</table:table></office:spreadsheet></office:body></office:document-content>\n" );
        String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                        + "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"application/vnd.oasis.opendocument.spreadsheet\"/>"
                        + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( out ) )
        {
            byte[] mime = "application/vnd.oasis.opendocument.spreadsheet".getBytes( StandardCharsets.US_ASCII );
            ZipEntry entry = new ZipEntry( "mimetype" );
            entry.setMethod( ZipEntry.STORED );
            entry.setSize( mime.length );
            CRC32 crc = new CRC32();
            crc.update( mime );
            entry.setCrc( crc.getValue() );
            zip.putNextEntry( entry );
            zip.write( mime );
            zip.putNextEntry( new ZipEntry( "META-INF/manifest.xml" ) );
            zip.write( manifest.getBytes( StandardCharsets.UTF_8 ) );
            zip.putNextEntry( new ZipEntry( "content.xml" ) );
            zip.write( builder.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        return out.toByteArray();
    }

    /** one page at 96 dpi in 8 pt (32/3 px) type, A4's 1123 pixels high and as wide as the report's widest line and the margins need, 794 pixels at least */
    static byte[] image( List<String> page, String widestLine, String format, int background ) throws IOException
    {
        boolean gif = format.equals( "gif" );
        Font font = new Font( Font.MONOSPACED, Font.PLAIN, 10 ).deriveFont( 32f / 3 );
        int width = Math.max( 794, (int)Math.ceil( font.getStringBounds( widestLine, new FontRenderContext( null, true, true ) ).getWidth() ) + 96 );
        BufferedImage picture = new BufferedImage( width, 1123, gif ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB );
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor( new Color( background ) );
        graphics.fillRect( 0, 0, width, 1123 );
        graphics.setColor( Color.BLACK );
        graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, gif ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF : RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        graphics.setFont( font );
        float y = 48 + 32f / 3;
        for( String line : page )
        {
            if( !line.isEmpty() )
            {
                graphics.drawString( line, 48, y );
            }
            y += 40f / 3;
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if( !ImageIO.write( picture, format, out ) )
        {
            throw new IOException( "no image writer for " + format );
        }
        return out.toByteArray();
    }
}
