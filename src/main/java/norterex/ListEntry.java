package norterex;

import com.syntevo.q.gui.Detail;
import com.syntevo.q.gui.StyledTextBuilder;

/**
 * One line in a view: a section, a row or a comment. The panels call the same two hooks on every
 * entry; the model is the section the entry is shown in.
 */
public interface ListEntry
{
	void render( SectionModel model, StyledTextBuilder text, RenderContext context );

	void renderDetails( SectionModel model, StyledTextBuilder text, RenderContext context );

	/** Plain title: the details heading and the key of BY_NAME sorting; may be null. */
	String getTitle();

	default Detail getDetail()
	{
		return null;
	}
}
