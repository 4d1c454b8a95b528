package norterex;

import com.syntevo.q.gui.StyledTextBuilder;

/** One line of a row's details. */
public interface RowLine
{
	void render( StyledTextBuilder writer );
}
