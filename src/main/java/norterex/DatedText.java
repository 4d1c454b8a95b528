/*
 * Writes a labelled date into styled text: a row header with the label, then the date formatted
 * with the render options. With a null date nothing is written, not even the header.
 */
package norterex;

import java.util.Date;

import com.syntevo.q.gui.RowHeaders;
import com.syntevo.q.gui.StyledTextBuilder;
import org.jetbrains.annotations.NotNull;

final class DatedText implements ContentWriter {
	final Date date;
	final String label;
	final RenderContext options;

	DatedText( Date date, String label, RenderContext options ) {
		this.date = date;
		this.label = label;
		this.options = options;
	}

	@Override
	public void render( @NotNull StyledTextBuilder r ) {
		if ( this.date == null )
			return;

		RowHeaders.writeHeader( this.label, r );
		r.append( DateFormatter.format( this.date, this.options ) );
	}
}
