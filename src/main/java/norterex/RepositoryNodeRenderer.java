/*
 * Draws a repository row as a layered icon plus inline detail text and a tooltip. render picks a
 * base icon from the row's state for one layer, and for local repositories sets an ahead/behind
 * mark on a second layer. The same layered icon is returned by every call, so each call overwrites
 * what the previous row set. appendDetails adds inline status: a running operation, a sequencer
 * state, or the branch or commit. appendTooltip writes a longer multi-line description.
 */
package norterex;

import java.io.File;

import com.syntevo.q.gui.Icon;
import com.syntevo.common.gui.IconLayer;
import com.syntevo.common.gui.LayeredIcon;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.common.gui.TextColor;
import com.syntevo.q.gui.RowHeaders;

public final class RepositoryNodeRenderer
  extends RepositoryRowRenderer
{
  private final RepositoryCache repository;
  /**
   * nodeLookup supplies per-node info and is also passed to the superclass. repository supplies
   * branch info and takes listeners.
   */
  private final RepositoryCache nodeLookup;
  private final LayeredIcon labelPanel;
  private final IconLayer statusLabel;
  private final IconLayer detailLabel;

  public RepositoryNodeRenderer (RepositoryCache repository, RepositoryCache nodeLookup)
  {
    super(nodeLookup);

    if (repository == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{Integer.valueOf(0)}));
    }
    this.repository = repository;
    this.nodeLookup = nodeLookup;

    // Built once in the constructor. statusLabel and detailLabel are layers on it, added in that
    // order.
    labelPanel = LayeredIcon.create(RenderStyle.forType(RepositoryType.DEFAULT, 0).toIcon(false, false), 0, 0);

    statusLabel = labelPanel.addLayer();

    detailLabel = labelPanel.addLayer();
  }

  @Override
  public Icon render(RepositoryRow item, Repository key, RenderState renderState)
  {
    RepositoryType branchType = item.getType();
    // Node info is looked up only when a key is given. Without it, the row never counts as active,
    // and only the row's own sync states decide the state value.
    NodeInfo info = key != null ? this.nodeLookup.getInfo(key, false) : null;
    int state = stateFor(item, (info != null) && (info.isActive()));
    Icon style;
    // Local repositories choose the icon by precedence. A running operation wins (severe or
    // normal). Then comes a clean state, then an active sequencer, and only then the per-type
    // icon.
    if (item.getRepository().getKind().equals(RepoKind.LOCAL)) {
      RepositoryState repositoryState = item.getState();

      OperationType operationType = repositoryState.getOperationType();
      RenderStyle iconStyle;
      if ((operationType == null) || (operationType == OperationType.NONE))
      {
        if (repositoryState.isClean()) {
          iconStyle = RenderStyle.CLEAN;
        }
        else if (repositoryState.getSequencerState() != SequencerState.NONE)
        {
          iconStyle = RenderStyle.SEQUENCER;
        }
        else
          iconStyle = RenderStyle.forType(branchType, state);
      }
      else {
        if (operationType == OperationType.SEVERE)
          iconStyle = RenderStyle.SEVERE_OPERATION;
        else {
          iconStyle = RenderStyle.OPERATION;
        }
      }
      style = iconStyle.toIcon(renderState.isSelected(), true);

      BranchInfo branchInfo = this.repository.getBranchInfo(repositoryState);

      boolean hasAhead = false;
      // Behind is already set when node info reports conflicts, before any counts are checked.
      boolean hasBehind = (info != null) && (info.hasConflicts());

      // Branch info counts take priority; node info counts are used only when no branch info
      // exists. With 2 ahead commits, 0 behind and no conflicts, hasAhead is true and hasBehind is
      // false.
      if (branchInfo != null) {
        hasAhead = branchInfo.getAhead().size() > 0;
        hasBehind |= branchInfo.getBehind().size() > 0;
      }
      else if (info != null) {
        hasAhead = info.getCommitCount() > 0;
        hasBehind |= info.getBehindCount() > 0;
      }

      showAheadBehind(hasAhead, hasBehind, this.detailLabel);
    }
    else {
      // Non-local rows have no ahead/behind mark. Hiding the layer clears what an earlier local
      // row left on the shared icon.
      style = RenderStyle.forType(branchType, state).toIcon(renderState.isSelected(), false);

      this.detailLabel.setVisible(false);
    }
    this.statusLabel.setIcon(style);

    return this.labelPanel;
  }

  @Override
  public void appendDetails(RepositoryRow item, RenderState renderState, StyledTextBuilder highlighter)
  {
    // Non-local rows show their detail text in parentheses, except when it equals the repository
    // name, so the name does not appear twice.
    if (!item.getRepository().getKind().equals(RepoKind.LOCAL)) {
      String detailText = item.getDetailText();
      if ((detailText != null) && (!ObjectUtils.areEqual(detailText, item.getRepository().getName()))) {
        highlighter.append(" (" + detailText + ")");
      }
      return;
    }
    RepositoryState repositoryState = item.getState();

    OperationType operationType = repositoryState.getOperationType();
    // A null operation type adds nothing. NONE falls through to the sequencer and branch details.
    if (operationType == null) {
      return;
    }
    if (operationType != OperationType.NONE) {
      highlighter.setColorIndex(16);
      highlighter.append(" <");
      highlighter.append(operationType.toString());
      highlighter.append(">");
    }
    else {
      SequencerState sequencerState = repositoryState.getSequencerState();
      if (sequencerState == SequencerState.REBASING) {
        highlighter.setColorIndex(3);
        highlighter.append(" <rebasing>");
      }
      else if (sequencerState == SequencerState.MERGING) {
        highlighter.setColorIndex(3);
        highlighter.append(" <merging>");
      }
      else if (sequencerState == SequencerState.CHERRY_PICKING) {
        highlighter.setColorIndex(3);
        highlighter.append(" <cherry-picking>");
      }
      else {
        // The branch name wins over the commit. In both cases the ", rN" suffix is added when the
        // branch status carries a revision. For branch main at revision 12, the text is " (main,
        // r12)".
        Branch branch = repositoryState.getBranch();
        Commit commitInfo = repositoryState.getCommit();
        BranchStatus branchStatus = repositoryState.getBranchStatus();
        Long branchId = branchStatus != null ? branchStatus.getRevision() : null;

        boolean selected = renderState.isSelected();
        if (branch != null) {
          // Selected rows keep the current color; only unselected rows switch to color index 16.
          if (!selected) {
            highlighter.setColorIndex(16);
          }
          highlighter.append(" (");
          highlighter.append(branch.getName());
          if (branchId != null) {
            highlighter.append(", r");
            highlighter.append(String.valueOf(branchId.longValue()));
          }
          highlighter.append(")");
        } else if (commitInfo != null) {
          if (!selected) {
            highlighter.setColorIndex(16);
          }
          highlighter.append(" (");
          String subject = commitInfo.getSummary();
          highlighter.append(CommitFormat.format(commitInfo.getCommitId()));
          if (branchId != null) {
            highlighter.append(", r");
            highlighter.append(String.valueOf(branchId.longValue()));
          }
          highlighter.append(": ");
          highlighter.setEmphasis(true);
          highlighter.append(subject);
          highlighter.setEmphasis(false);
          highlighter.append(")");
        } else {
          // Unlike the branch and commit cases, this text is colored even when the row is
          // selected.
          highlighter.setColorIndex(16);
          highlighter.append(" (<unknown branch/commit>)");
        }
      }
    }
  }

  @Override
  public void appendTooltip(RepositoryRow item, StyledTextBuilder buf)
  {
    if (item.getRepository().getKind().equals(RepoKind.LOCAL)) {
      OperationType operationType = item.getState().getOperationType();
      if ((operationType != null) && (operationType != OperationType.NONE)) {
        buf.append("Repository is ");
        buf.setBold(true);
        buf.append(operationType.toString());
        buf.setBold(false);
        return;
      }
    }
    // Modified when either direction is anything but CLEAN, which includes CONFLICTED.
    boolean modified = (item.getAheadState() != SyncState.CLEAN) || (item.getBehindState() != SyncState.CLEAN);

    RepositoryType type = item.getType();
    buf.setBold(true);
    // For DEFAULT rows, the modified label replaces the type label. Other types append it, except
    // disabled, unreadable and missing rows, which never show it.
    if (type == RepositoryType.DEFAULT) {
      if (!modified)
        buf.append(RepositoryType.label(type));
      else
        buf.append(Labels.getModifiedLabel());
    }
    else {
      buf.append(RepositoryType.label(type));
      if ((type != RepositoryType.DISABLED) && (type != RepositoryType.UNREADABLE) && (type != RepositoryType.MISSING) && (modified))
      {
        buf.append(Labels.getModifiedLabel());
      }
    }
    buf.setBold(false);
    if (item.getRepository().getKind().equals(RepoKind.LOCAL)) {
      // The location line appears only when the row's note is empty.
      if (item.getNote().length() == 0) {
        File location = item.getLocator().getDirectory();
        buf.addLineBreaks(1);
        RowHeaders.writeHeader("Location", buf);
        buf.append(PathFormatter.getInstance().format(location.getAbsolutePath()));
      }
      RepositoryState repositoryState = item.getState();

      Branch branch = repositoryState.getBranch();
      if (branch != null) {
        buf.addLineBreaks(1);
        RowHeaders.writeHeader("Branch", buf);
        String name = branch.getName();
        buf.append(name);

        BranchInfo branchInfo = this.repository.getBranchInfo(repositoryState);

        Branch upstream = branchInfo != null ? branchInfo.getUpstreamBranch() : null;
        if (upstream != null) {
          buf.append(" ");
          BranchRow.writeAheadBehind(branchInfo.getAhead().size(), branchInfo.getBehind().size(), buf);

          buf.setColor((TextColor)null);

          buf.append(" ");
          String upstreamName = upstream.getName();
          int index = upstreamName.indexOf('/');
          // For branch feature with upstream origin/feature, it prints origin and then a colored
          // /feature. For upstream origin/main it prints origin/main unchanged. index > 0 also
          // excludes names that start with a slash.
          if ((index > 0) && (ObjectUtils.areEqual(name, upstreamName.substring(index + 1)))) {
            // same branch name on the remote: show only the remote part, the rest greyed out
            buf.append(upstreamName.substring(0, index));
            buf.setColorIndex(16);
            buf.append("/");
            buf.append(name);

            buf.setColor((TextColor)null);
          }
          else {
            buf.append(upstreamName);
          }
        }
      }
      else {
        Commit commit = repositoryState.getCommit();
        if (commit != null) {
          buf.addLineBreaks(1);
          RowHeaders.writeHeader("Commit", buf);
          buf.append(commit.getHash());
        }
      }

      // The revision line is added independently of whether a branch or a commit was shown above.
      BranchStatus branchStatus = repositoryState.getBranchStatus();
      Long branchId = branchStatus != null ? branchStatus.getRevision() : null;

      if (branchId != null) {
        buf.addLineBreaks(1);
        RowHeaders.writeHeader("Revision", buf);
        buf.append(String.valueOf(branchId));
      }

      SequencerState sequencerState = repositoryState.getSequencerState();
      if (sequencerState == SequencerState.REBASING) {
        buf.addLineBreaks(1);
        buf.append("Rebasing");
      }
      else if (sequencerState == SequencerState.MERGING) {
        buf.addLineBreaks(1);
        buf.append("Merging ");
        StringBuilder builder = new StringBuilder();
        Tokenizer.join(repositoryState.getMergeHeads(), builder, new MergeHeadsFormatter(this, repositoryState));

        buf.append(builder.toString());
      }
      else if (sequencerState == SequencerState.CHERRY_PICKING) {
        buf.addLineBreaks(1);
        buf.append("Cherry-picking");
      }
    }
  }

  /**
   * A conflict on either side beats a modification. CONFLICTED on either side gives 2; otherwise
   * MODIFIED on either side, or an active node, gives 1; otherwise 0. A row modified ahead and
   * conflicted behind yields 2.
   */
  private static int stateFor(RepositoryRow item, boolean selected)
  {
    if ((item.getAheadState() == SyncState.CONFLICTED) || (item.getBehindState() == SyncState.CONFLICTED))
    {
      return 2;
    }if ((item.getAheadState() == SyncState.MODIFIED) || (item.getBehindState() == SyncState.MODIFIED) || (selected))
    {
      return 1;
    }
    return 0;
  }

  /**
   * Wraps the caller's listener in a RepositoryListener bound to this renderer and registers it
   * with the repository cache.
   */
  public void addListener(RepositoryChangeListener listener) {
    this.repository.addListener(new RepositoryListener(this, listener));
  }
}
