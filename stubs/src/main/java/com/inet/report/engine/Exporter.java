// Stand-in for the reporting engine's export: writes the text pages (pdf, ps, rtf, images) or the
// report rows (csv, xml, xls, xlsx, ods) of an Engine run.
package com.inet.report.engine;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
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
    private static String latin( String s )
    {
        StringBuilder sb = new StringBuilder();
        for( char c : s.toCharArray() )
        {
            sb.append( c < 32 || ( c > 126 && c < 160 ) || c > 255 ? '?' : c );
        }
        return sb.toString();
    }

    static byte[] pdf( List<List<String>> pages, String title, String author ) throws IOException
    {
        try( PDDocument doc = new PDDocument() )
        {
            PDType1Font font = new PDType1Font( Standard14Fonts.FontName.COURIER );
            for( List<String> page : pages )
            {
                PDPage p = new PDPage( PDRectangle.A4 );
                doc.addPage( p );
                try( PDPageContentStream cs = new PDPageContentStream( doc, p ) )
                {
                    cs.beginText();
                    cs.setFont( font, 8 );
                    cs.setLeading( 10 );
                    cs.newLineAtOffset( 36, 798 );
                    for( String line : page )
                    {
                        cs.showText( latin( line ) );
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            doc.getDocumentInformation().setTitle( title );
            doc.getDocumentInformation().setAuthor( author );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save( out );
            return out.toByteArray();
        }
    }

    /** hand-written PostScript; level 2 and 3 show Latin-1, level 1 ASCII */
    static byte[] ps( List<List<String>> pages, int level, String title )
    {
        StringBuilder sb = new StringBuilder( "%!PS-Adobe-3.0\n%%Title: " ).append( title == null ? "" : latin( title ) ).append( "\n%%Pages: " ).append( pages.size() )
                        .append( "\n%%BoundingBox: 0 0 595 842\n%%LanguageLevel: " ).append( level ).append( "\n%%EndComments\n" );
        if( level > 1 )
        {
            sb.append( "/Courier findfont dup length dict begin {1 index /FID ne {def} {pop pop} ifelse} forall\n"
                            + "/Encoding ISOLatin1Encoding def currentdict end /CourierL1 exch definefont pop\n" );
        }
        int n = 0;
        for( List<String> page : pages )
        {
            n++;
            sb.append( "%%Page: " ).append( n ).append( ' ' ).append( n ).append( level > 1 ? "\n/CourierL1" : "\n/Courier" ).append( " findfont 8 scalefont setfont\n" );
            int y = 798;
            for( String line : page )
            {
                sb.append( "36 " ).append( y ).append( " moveto (" );
                for( char c : latin( line ).toCharArray() )
                {
                    if( c > 126 )
                    {
                        sb.append( level > 1 ? String.format( "\\%03o", (int)c ) : "?" );
                    }
                    else
                    {
                        sb.append( c == '(' || c == ')' || c == '\\' ? "\\" : "" ).append( c );
                    }
                }
                sb.append( ") show\n" );
                y -= 10;
            }
            sb.append( "showpage\n" );
        }
        return sb.append( "%%EOF\n" ).toString().getBytes( StandardCharsets.ISO_8859_1 );
    }

    static byte[] rtf( List<List<String>> pages )
    {
        StringBuilder sb = new StringBuilder( "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fmodern Courier New;}}"
                        + "\\paperw11906\\paperh16838\\margl720\\margr720\\margt720\\margb720\n\\pard\\f0\\fs16\\sl-200\\slmult0\n" );
        for( int i = 0; i < pages.size(); i++ )
        {
            if( i > 0 )
            {
                sb.append( "\\page\n" );
            }
            for( String line : pages.get( i ) )
            {
                for( char c : line.toCharArray() )
                {
                    if( c > 127 )
                    {
                        sb.append( "\\u" ).append( (int)(short)c ).append( '?' );
                    }
                    else
                    {
                        sb.append( c == '\\' || c == '{' || c == '}' ? "\\" : "" ).append( c );
                    }
                }
                sb.append( "\\par\n" );
            }
        }
        return sb.append( "}\n" ).toString().getBytes( StandardCharsets.US_ASCII );
    }

    static byte[] csv( List<Band> bands, String delimiter )
    {
        StringBuilder sb = new StringBuilder();
        for( Band b : bands )
        {
            for( int i = 0; i < b.cells.length; i++ )
            {
                String s = Engine.fmt( b.cells[i] );
                if( s.contains( delimiter ) || s.contains( "\"" ) || s.contains( "\n" ) || s.contains( "\r" ) )
                {
                    s = '"' + s.replace( "\"", "\"\"" ) + '"';
                }
                sb.append( i > 0 ? delimiter : "" ).append( s );
            }
            sb.append( "\r\n" );
        }
        return sb.toString().getBytes( StandardCharsets.UTF_8 );
    }

    private static String esc( String s )
    {
        StringBuilder sb = new StringBuilder();
        for( char c : s.toCharArray() )
        {
            if( c >= 32 || c == '\t' || c == '\n' )
            {
                sb.append( c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf( c ) );
            }
        }
        return sb.toString();
    }

    static byte[] xml( List<Band> bands, String title )
    {
        StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Report title=\"" ).append( esc( title == null ? "" : title ) ).append( "\">\n" );
        for( Band b : bands )
        {
            for( String t : TYPES )
            {
                if( t.charAt( 0 ) == b.kind )
                {
                    sb.append( "<Row type=\"" ).append( t.substring( 1 ) ).append( "\" level=\"" ).append( b.level ).append( "\">" );
                    for( Object c : b.cells )
                    {
                        sb.append( "<Cell>" ).append( esc( Engine.fmt( c ) ) ).append( "</Cell>" );
                    }
                    sb.append( "</Row>\n" );
                }
            }
        }
        return sb.append( "</Report>\n" ).toString().getBytes( StandardCharsets.UTF_8 );
    }

    static byte[] xls( List<Band> bands, boolean xlsx ) throws IOException
    {
        try( Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook() )
        {
            Sheet sheet = wb.createSheet( "Report" );
            for( int r = 0; r < bands.size() && ( xlsx || r < 65536 ); r++ )
            {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow( r );
                Object[] cells = bands.get( r ).cells;
                for( int i = 0; i < cells.length; i++ )
                {
                    Cell cell = row.createCell( i );
                    if( cells[i] instanceof Number && Engine.dec( cells[i] ) != null )
                    {
                        cell.setCellValue( ( (Number)cells[i] ).doubleValue() );
                    }
                    else if( cells[i] instanceof Boolean )
                    {
                        cell.setCellValue( (Boolean)cells[i] );
                    }
                    else if( cells[i] != null )
                    {
                        cell.setCellValue( Engine.fmt( cells[i] ) );
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write( out );
            return out.toByteArray();
        }
    }

    static byte[] ods( List<Band> bands ) throws IOException
    {
        StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document-content"
                        + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
                        + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\"><office:body><office:spreadsheet>"
                        + "<table:table table:name=\"Report\">\n" );
        for( Band b : bands )
        {
            sb.append( "<table:table-row>" );
            for( Object c : b.cells )
            {
                String s = esc( Engine.fmt( c ) );
                sb.append( c instanceof Number && Engine.dec( c ) != null ? "<table:table-cell office:value-type=\"float\" office:value=\"" + Engine.dec( c ).toPlainString() + "\">"
                                : "<table:table-cell office:value-type=\"string\">" ).append( "<text:p>" ).append( s ).append( "</text:p></table:table-cell>" );
            }
            sb.append( b.cells.length == 0 ? "<table:table-cell/>" : "" ).append( "</table:table-row>\n" );
        }
        sb.append( "</table:table></office:spreadsheet></office:body></office:document-content>\n" );
        String manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                        + "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"application/vnd.oasis.opendocument.spreadsheet\"/>"
                        + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( out ) )
        {
            byte[] mime = "application/vnd.oasis.opendocument.spreadsheet".getBytes( StandardCharsets.US_ASCII );
            ZipEntry e = new ZipEntry( "mimetype" );
            e.setMethod( ZipEntry.STORED );
            e.setSize( mime.length );
            CRC32 crc = new CRC32();
            crc.update( mime );
            e.setCrc( crc.getValue() );
            zip.putNextEntry( e );
            zip.write( mime );
            zip.putNextEntry( new ZipEntry( "META-INF/manifest.xml" ) );
            zip.write( manifest.getBytes( StandardCharsets.UTF_8 ) );
            zip.putNextEntry( new ZipEntry( "content.xml" ) );
            zip.write( sb.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        return out.toByteArray();
    }

    /** one page at 96 dpi (A4: 794 x 1123 pixels) */
    static byte[] image( List<String> page, String format, int background ) throws IOException
    {
        boolean gif = format.equals( "gif" );
        BufferedImage img = new BufferedImage( 794, 1123, gif ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB );
        Graphics2D g = img.createGraphics();
        g.setColor( new Color( background ) );
        g.fillRect( 0, 0, 794, 1123 );
        g.setColor( Color.BLACK );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, gif ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF : RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 10 ).deriveFont( 32f / 3 ) );
        float y = 48 + 32f / 3;
        for( String line : page )
        {
            if( !line.isEmpty() )
            {
                g.drawString( line, 48, y );
            }
            y += 40f / 3;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if( !ImageIO.write( img, format.startsWith( "jp" ) ? "jpeg" : format, out ) )
        {
            throw new IOException( "no image writer for " + format );
        }
        return out.toByteArray();
    }
}
