package norterex;

import java.util.List;

/** Adds the extra rows of a listing (pull requests) to the section tree. */
public interface ExtrasContributor
{
	void contribute( List extras, SectionTree tree );
}
