package norterex;

import com.syntevo.q.gui.StyledTextBuilder;

/** Writes a piece of styled text. */
interface ContentWriter {
    void render(StyledTextBuilder out);
}
