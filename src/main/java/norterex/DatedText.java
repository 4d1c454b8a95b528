package norterex;

import java.util.Date;

import com.syntevo.q.gui.Labels;
import com.syntevo.q.gui.StyledText;
import org.jetbrains.annotations.NotNull;

final class DatedText implements TextPart {
	final Date date;
	final String label;
	final DisplayOptions options;

	DatedText( Date date, String label, DisplayOptions options ) {
		this.date = date;
		this.label = label;
		this.options = options;
	}

	@Override
	public void render( @NotNull StyledText r ) {
		// With no date nothing is rendered, not even the label, so an undated part leaves no empty
		// caption.
		if ( this.date == null )
			return;

		Labels.appendLabel( this.label, r );
		r.append( DateFormatter.format( this.date, this.options ) );
	}
}
