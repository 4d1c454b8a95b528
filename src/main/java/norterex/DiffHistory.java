/*
 * Tracks how the lines of one file change across a sequence of commits. Each process call reads
 * the file's blob at that commit and builds a LineMatrix with one LineChange per line. It links
 * that matrix to the one kept from the previous call, through a line diff, or by treating the
 * whole file as replaced when either side is binary. The previous text, matrix, merge flag and
 * binary flag carry over between calls, so commits are passed in walk order and each one only
 * once, with finish called after the last.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

class DiffHistory {
	private final LineDiffer differ;
	private final Repository repository;
	/**
	 * Ids of the commits processed so far; passing a commit a second time fails the assertion in
	 * process.
	 */
	private final Set seenIds;
	private final CommitContext context;
	private LineText previousText;
	private boolean previousMerge;
	private LineMatrix previousMatrix;
	private boolean previousBinary;
	/**
	 * True only while every commit processed so far had binary content, since each later call ANDs
	 * in its own flag.
	 */
	private boolean allBinary;

	public DiffHistory( @NotNull LineDiffer differ,
	                    @NotNull Repository repository,
	                    CommitContext context ) {
		this.context = context;
		this.seenIds = new HashSet();
		this.differ = differ;
		this.repository = repository;
	}

	@SneakyThrows
	public Revision process( RevCommit current,
	                         FileEntry view ) {
		boolean addedId = this.seenIds.add( ObjectIdConverter.convert( current.getId() ) );
		Checks.assertTrue( addedId );

		Commit commit = Commit.from( current, this.context );
		Revision revision = new Revision( commit );

		boolean binary;
		LineText entry;
		try {
			InputStream binaryReader = BlobStreams.open(
				view,
				ObjectIdConverter.convert( current.getTree() ),
				this.repository );
			try {
				binary = RawText.isBinary( binaryReader );
			}
			finally {
				binaryReader.close();
			}

			// Binary content is turned into text line by line through readCommitText, so its
			// matrix still gets one entry per line.
			if ( binary )
				entry = readCommitText( current, view, this.repository );
			else {
				// The first stream was consumed by the binary check.
				InputStream reader = BlobStreams.open(
					view,
					ObjectIdConverter.convert( current.getTree() ),
					this.repository );
				try {
					entry = LineDiffer.readText( reader );
				}
				finally {
					reader.close();
				}
			}
		}
		catch ( IOException e ) {
			throw new IoRuntimeException( e );
		}

		boolean multiparent = current.getParentCount() >= 2;
		LineMatrix matrix = this.differ.createMatrix(
			revision,
			view );
		// First commit: there is nothing to compare with, so each line gets a new matrix entry
		// with a null link, and this commit's data becomes the previous state.
		if ( this.previousText == null ) {
			Checks.assertTrue( this.previousMatrix == null );
			this.previousText = entry;
			this.previousMerge = multiparent;
			this.previousMatrix = matrix;
			this.allBinary = binary;
			this.previousBinary = binary;
			for ( int i = 0; i < this.previousText.getLineCount(); i++ ) {
				TextLine line;
				try {
					line = this.previousText.getLine( i );
				}
				catch ( IOException e ) {
					throw new IoRuntimeException( e );
				}
				this.previousMatrix.add( line.getKey(), null );
			}
			return revision;
		}

		// When both sides are text a real line diff is used. Otherwise the whole previous file
		// counts as replaced, and the merge flag is passed as false, so every previous line gets
		// the previous matrix's revision.
		if ( !binary && !this.previousBinary )
			diffTexts(
				entry,
				this.previousText,
				matrix,
				this.previousMatrix,
				this.previousMerge );
		else
			replaceAll(
				entry,
				this.previousText,
				matrix,
				this.previousMatrix,
				false );
		// The current commit becomes the base for the next call.
		this.previousText = entry;
		this.previousMerge = multiparent;
		this.previousMatrix = matrix;
		this.previousBinary = binary;
		this.allBinary &= this.previousBinary;
		return revision;
	}

	/**
	 * Closes the last matrix. Each entry is prepared, and when revertBranch is set, entries still
	 * without a revision get the matrix's revision, unless the last commit was a merge.
	 */
	public void finish( boolean revertBranch ) {
		if ( this.previousMatrix == null )
			return;
		for ( int i = 0; i < this.previousMatrix.size(); i++ ) {
			LineChange change = this.previousMatrix.get( i );
			change.prepare();
			if ( change.getRevision() == null && revertBranch ) {
				if ( !this.previousMerge )
					change.setRevision( this.previousMatrix.getRevision() );
			}
		}
	}

	public boolean isBinary() {
		return this.allBinary;
	}

	/**
	 * Collects the blob's lines, puts a newline after each, and parses the bytes again as a
	 * LineText; for example, lines a and b become a\nb\n.
	 */
	private static LineText readCommitText( RevCommit commit,
	                                        FileEntry view,
	                                        @NotNull Repository repository )
		throws IOException {
		List lines = new ArrayList();
		LineCollector.collect(
			lines,
			new BlobLineSource(
				view,
				commit,
				repository ) );
		StringBuilder builder = new StringBuilder();
		Iterator lineIter = lines.iterator();
		while ( lineIter.hasNext() ) {
			String line = (String)lineIter.next();
			builder.append( line );
			builder.append( "\n" );
		}
		return TextReader.read(
			new ByteArrayInputStream( builder.toString().getBytes() ),
			new byte[0] );
	}

	private static void diffTexts( @NotNull LineText currentText,
	                               @NotNull LineText previousText,
	                               @NotNull LineMatrix currentMatrix,
	                               @NotNull LineMatrix previousMatrix,
	                               boolean previousMerge ) {
		// The previous matrix must hold one entry per previous line, because the hunk indices are
		// used directly on it.
		Checks.assertTrue( previousText.getLineCount() ==
		                      previousMatrix.size() );
		List hunks = LineDiffer.diff(
			currentText,
			previousText );
		applyHunks(
			hunks,
			currentText,
			previousText,
			currentMatrix,
			previousMatrix,
			previousMerge );
	}

	private static void replaceAll( @NotNull LineText currentText,
	                                @NotNull LineText previousText,
	                                @NotNull LineMatrix currentMatrix,
	                                @NotNull LineMatrix previousMatrix,
	                                boolean previousMerge ) {
		Checks.assertTrue( previousText.getLineCount() ==
		                      previousMatrix.size() );
		// A single hunk that covers both files end to end: with 3 current and 5 previous lines its
		// bounds are 0 to 2 and 0 to 4.
		Hunk hunk = new Hunk(
			0,
			currentText.getLineCount() - 1,
			0,
			previousText.getLineCount() - 1 );
		applyHunks(
			Arrays.asList( hunk ),
			currentText,
			previousText,
			currentMatrix,
			previousMatrix,
			previousMerge );
	}

	/**
	 * Builds the current matrix in two passes. The first pass walks the hunks in order: previous
	 * entries outside any hunk are appended as they are, so an unchanged line shares its
	 * LineChange object between both matrices. Previous entries inside a hunk are stamped, and
	 * current lines inside a hunk get new entries. The second pass points each hunk's previous
	 * entries forward to a current entry.
	 */
	private static void applyHunks( List hunks,
	                                LineText currentText,
	                                LineText previousText,
	                                LineMatrix currentMatrix,
	                                LineMatrix previousMatrix,
	                                boolean previousMerge ) {
		int unchangedIndex = 0;
		Iterator hunkIter;

		for ( hunkIter = hunks.iterator();
		      hunkIter.hasNext(); ) {
			Hunk hunk = (Hunk)hunkIter.next();

			// Lines before the hunk are unchanged and taken over from the previous matrix.
			int i;
			for ( i = unchangedIndex; i < hunk.getPreviousStart(); i++ ) {
				LineChange previousChange = previousMatrix.get( i );
				currentMatrix.append( previousChange );
			}

			for ( i = hunk.getPreviousStart(); i <= hunk.getPreviousEnd(); i++ ) {
				LineChange previousChange = previousMatrix.get( i );
				if ( !previousMerge )
					previousChange.setRevision( previousMatrix.getRevision() );
				// True when the hunk has as many current lines as previous ones: 2 lines for 2
				// gives true, 2 for 3 gives false.
				previousChange.setModified( hunk.getCurrentLength() == hunk.getPreviousLength() );
			}

			int currentLine;
			for ( currentLine = hunk.getCurrentStart(); currentLine <= hunk.getCurrentEnd(); currentLine++ ) {
				TextLine line;
				try {
					line = currentText.getLine( currentLine );
				}
				catch ( IOException e ) {
					throw new IoRuntimeException( e );
				}
				int key = line.getKey();
				LineChange currentChange = currentMatrix.add( key, null );
				// If the previous file had no lines there is no entry to link back to, so the new
				// entry keeps a null previous.
				int mappings = previousMatrix.size();
				if ( mappings > 0 ) {
					int matrixIndex = LineMatrix.mapIndex(
						hunk.getCurrentStart(),
						hunk.getCurrentEnd(),
						currentLine,
						hunk.getPreviousStart(),
						hunk.getPreviousEnd() );
					currentChange.setPrevious( previousMatrix.get( matrixIndex ) );
				}
			}

			// The next unchanged run starts after this hunk; previousEnd 6 gives 7.
			unchangedIndex = hunk.getPreviousEnd() + 1;
		}

		// Lines after the last hunk are unchanged and are carried over the same way.
		for ( ; unchangedIndex < previousText.getLineCount(); unchangedIndex++ ) {
			LineChange previousChange = previousMatrix.get( unchangedIndex );
			currentMatrix.append( previousChange );
		}

		Checks.assertTrue( currentText.getLineCount() ==
		                      currentMatrix.size() );
		hunkIter = hunks.iterator();

		while ( hunkIter.hasNext() ) {
			Hunk hunk = (Hunk)hunkIter.next();
			for ( int previousLine = hunk.getPreviousStart(); previousLine <= hunk.getPreviousEnd();
				previousLine++ ) {
				LineChange previousChange = previousMatrix.get( previousLine );
				previousChange.prepare();
				// An empty current file leaves the next link of these entries unset.
				if ( currentMatrix.size() != 0 ) {
					int nextIndex;
					LineChange currentChange;
					// When the hunk has current lines, the previous line points to the mapped new
					// current entry, and the assertion checks that this entry is not shared with
					// the previous matrix.
					if ( hunk.getCurrentLength() > 0 ) {
						nextIndex = LineMatrix.mapIndex(
							hunk.getPreviousStart(),
							hunk.getPreviousEnd(),
							previousLine,
							hunk.getCurrentStart(),
							hunk.getCurrentEnd() );
						currentChange = currentMatrix.get( nextIndex );

						Checks.assertTrue( previousMatrix.indexOf( currentChange ) < 0 );
					}
					else {
						// The hunk only removes lines. The previous line points to the current
						// entry at currentEnd, or at 0 when currentEnd is negative, and that entry
						// must be one carried over from the previous matrix.
						nextIndex = Math.max(
							0,
							hunk.getCurrentEnd() );
						currentChange = currentMatrix.get( nextIndex );
						Checks.assertTrue( previousMatrix.indexOf( currentChange ) >= 0 );
					}
					previousChange.setNext( currentChange );
				}
			}
		}
	}
}
