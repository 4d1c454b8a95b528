/*
 * Section node for one remote, listed by name with a fixed order of 15, which falls between Local
 * Branches at 14 and Tags at 16, and with no icon. render writes the name at the model's depth and
 * a 16-unit gap, then a dash and the remote URL, unless the debug.hideRemoteEntryInfo config value
 * is true; it defaults to false.
 */
package norterex;

import com.syntevo.q.gui.Icon;
import com.syntevo.q.gui.StyledTextBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteNode implements ReviewKey {
	/**
	 * Not final: setRemote replaces this value when RefGraphBuilder reuses a cached node for a new
	 * listing, and getName, getTitle and render always read the current value.
	 */
	private RepositoryRef remote;

	public RemoteNode( @NotNull RepositoryRef remote ) {
		this.remote = remote;
	}

	@Override
	public String getName() {
		return this.remote.getName();
	}

	@Override
	public int getOrder() {
		return 15;
	}

	@Override
	public DisplayMode getDisplayMode() {
		return DisplayMode.BY_NAME;
	}

	@Override
	public String toString() {
		return "Remote " + getName();
	}

	@Override
	@Nullable
	public Icon getIcon() {
		return null;
	}

	@Override
	public void render( @NotNull SectionModel model,
	                    @NotNull StyledTextBuilder r,
	                    @NotNull RenderContext options ) {
		FolderNode.renderName(
			this,
			model.getDepth(),
			r );

		r.addGap( 16 );

		if ( !Config.getBoolean("debug.hideRemoteEntryInfo", false) ) {
			r.append( " - " );
			r.append( this.remote.getUrl() );
		}
	}

	@Override
	public void renderDetails( @NotNull SectionModel model,
	                         @NotNull StyledTextBuilder r,
	                         @NotNull RenderContext options ) {
	}

	@Override
	public String getTitle() {
		return this.remote.getName();
	}

	public RepositoryRef getRemote() {
		return remote;
	}

	public void setRemote( @NotNull RepositoryRef remote ) {
		this.remote = remote;
	}
}
