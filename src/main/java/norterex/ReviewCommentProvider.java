/*
 * Connects a review model to the commit-comment interface. Commit-level comments come from the
 * model's comment map and file-level comments from its comment tree. The class renders them as
 * styled text, painted rows and menus, and starts add, reply, edit and delete flows. Most public
 * queries first check model.isAvailable and return an empty list, false or null when the model is
 * not available. Menu items are small action objects that hold this provider and call back into
 * addCommentAsync, replyComment, editComment or deleteCommentsAsync. Dialogs are parented to the
 * view context's shell, and deletions run as tasks on the session queue.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.syntevo.common.gui.ChangeListener;
import com.syntevo.common.gui.DetailsPanel;
import com.syntevo.common.gui.FontStyle;
import com.syntevo.common.gui.PopupMenuBuilder;
import com.syntevo.q.gui.StyledTextBuilder;
import com.syntevo.common.gui.TextShortener;
import com.syntevo.q.gui.TextStyle;
import com.syntevo.sc.markdown.MarkdownRenderer;
import com.syntevo.sc.markdown.MarkdownStyle;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

public class ReviewCommentProvider implements CommitCommentProvider {
	/**
	 * Shortens a painted comment's text so that it fits beside the right-aligned author and date.
	 */
	private static final TextShortener TRUNCATOR;
	/**
	 * Read once in the static initializer from the config key review.comment.showId, defaulting to
	 * false. When true, paintComment prefixes each row with the record id in parentheses.
	 */
	private static final boolean SHOW_COMMENT_ID;
	/**
	 * Supplies the comment map, comment tree, review set and markdown style. It is also the lock
	 * that getAllComments and getComments(Commit) hold while reading it.
	 */
	private final ReviewProvider model;
	/**
	 * Its review tree provides the repository location attached to every add, edit, reply and
	 * delete, and the tree items used to list pull request versions.
	 */
	private final ReviewContext context;
	/**
	 * Package-visible so that the action classes can reach its task listener; it also provides the
	 * queue for delete tasks.
	 */
	final ActionExecutor session;
	/**
	 * Package-visible so that DeleteAction can read the date settings; it also supplies the dialog
	 * shell and the render context.
	 */
	final PullRequestContext viewContext;
	/**
	 * Builds the menu for drawComments. It is created once in the constructor, and the settings
	 * store is not kept otherwise.
	 */
	private final PullRequestMenuBuilder renderer;

	/**
	 * Each argument is null-checked in order, and the index in the message is the parameter's
	 * position.
	 */
	public ReviewCommentProvider(@NotNull final ReviewProvider model, @NotNull final ReviewContext context, @NotNull final ActionExecutor session, @NotNull final PullRequestContext viewContext, @NotNull final SettingsStore settings) {
		if (model == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (context == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else if (session == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"2"}));
		} else if (viewContext == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"3"}));
		} else if (settings == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"4"}));
		} else {
			this.model = model;
			this.context = context;
			this.session = session;
			this.viewContext = viewContext;
			this.renderer = new PullRequestMenuBuilder(session, viewContext, settings);
		}
	}

	@Override
	public List getAllComments() {
		if (!this.model.isAvailable()) {
			List list = Collections.emptyList();
			if (list == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return list;
			}
		} else {
			Map tmpMapAttr;
			CommentTree tmpTreeAttr;
			synchronized (this.model) {
				tmpMapAttr = this.model.getCommentMap();
				tmpTreeAttr = this.model.getCommentTree();
			}

			List result = new ArrayList();
			// Either structure may be null, and a null one simply contributes nothing.
			if (tmpMapAttr != null) {
				for (Commit aTmpMapAttr : (Set<Commit>) tmpMapAttr.keySet()) {
					result.addAll((Collection) tmpMapAttr.get(aTmpMapAttr));
				}
			}

			if (tmpTreeAttr != null) {
				for (Commit item : (Set<Commit>) tmpTreeAttr.getCommits()) {
					for (RepositoryPath o : (Set<RepositoryPath>) tmpTreeAttr.getFiles(item)) {
						result.addAll(tmpTreeAttr.getComments(item, o));
					}
				}
			}

			if (result == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return result;
			}
		}
	}

	@Override
	public List getComments(Object target) {
		// The target must be a DiffLinePosition; any other type fails the cast with a
		// ClassCastException.
		return this.getCommentsFor((DiffLinePosition) target);
	}

	@Override
	public List getComments(Commit commit) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else {
			List result = new ArrayList();
			synchronized (this.model) {
				result.addAll(this.findComments(commit));
				List verCom = this.getVersionComments(commit);
				if (verCom.size() > 0) {
					result.add(new ListAdapterEntry(verCom));
				}
			}

			if (result == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return result;
			}
		}
	}

	@Override
	public List getVersionCommentList(TreeItem treeItem) {
		if (treeItem == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		} else if (!this.model.isAvailable()) {
			return null;
		} else {
			return Collections.emptyList();
		}
	}
	@Override
	public String getCommentLabel(Commit commit) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		} else {
			return null;
		}
	}

	@Override
	public synchronized void renderCommitComments(@NotNull Commit commit, @NotNull StyledTextBuilder writer) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
		} else if (writer == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
		} else {
			PullRequestIndex reviewSet = this.model.getReviewSet();
			MarkdownStyle markdownStyle = this.model.getMarkdownStyle();
			if (reviewSet != null && markdownStyle != null) {
				List pullRequests = findPullRequests(commit, reviewSet);
				Iterator iterator = pullRequests.iterator();

				while (iterator.hasNext()) {
					PullRequestRecord line = (PullRequestRecord) iterator.next();
					this.writePullRequest(line, writer, commit, markdownStyle);
					Iterator replyIterator = line.getComments().iterator();

					while (replyIterator.hasNext()) {
						PullRequestComment assignee = (PullRequestComment) replyIterator.next();
						writer.newLines(2);
						this.writeReply(assignee, writer, markdownStyle);
					}
				}
			}

			// With no commit comments, nothing follows the pull request output.
			List comments = this.findComments(commit);
			if (comments.isEmpty()) {
				return;
			}
			// These are the same header indent and icon padding that writePullRequest uses, so all
			// headers line up.
			int indent = 25;
			int iconPadding = 24;
			Iterator commentIterator = comments.iterator();

			while (commentIterator.hasNext()) {
				CommitComment comment = (CommitComment) commentIterator.next();
				writer.newLines(2);
				// The body is written only when writeHeader returns true.
				if (CommentFormatter.writeHeader(comment, writer, new DateFormatter(this.viewContext.getDateSettings()), indent, iconPadding)) {
					writer.newLines(1);
					comment.writeBody(writer);
				}
			}

		}
	}

	/**
	 * Flattens the tree's per-file comment lists for one commit, in getFiles order. The result is
	 * empty when the model is unavailable or has no tree. getComments(Commit) calls this while
	 * holding the model lock.
	 */
	public List getVersionComments(@NotNull Commit commit) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (!this.model.isAvailable()) {
			List list = Collections.emptyList();
			if (list == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return list;
			}
		} else {
			CommentTree l_commentTree = this.model.getCommentTree();
			if (l_commentTree == null) {
				List list = Collections.emptyList();
				if (list == null) {
					throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
				} else {
					return list;
				}
			} else {
				ArrayList l_result = new ArrayList();

				for (RepositoryPath kind : (Set<RepositoryPath>) l_commentTree.getFiles(commit)) {
					l_result.addAll(l_commentTree.getComments(commit, kind));
				}

				if (l_result == null) {
					throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
				} else {
					return l_result;
				}
			}
		}
	}

	@Override
	public String getCommentText(@NotNull CommentItem comment) {
		if (comment == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (!this.model.isAvailable()) {
			return null;
		} else {
			return !(comment instanceof AbstractComment) ? null : ((AbstractComment) comment).getSource().getSource().getText();
		}
	}

	@Override
	public boolean isReviewAvailable() {
		return this.model.isAvailable();
	}

	@Override
	public boolean addComment(@NotNull Commit commit, @NotNull RepoLocation context) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (context == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else if (!this.model.isAvailable()) {
			return false;
		} else {
			this.addCommentAsync(commit, null, null, context);
			return true;
		}
	}

	@Override
	public List getCommitActions(@NotNull TreeItem treeItem) {
		if (treeItem == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (!this.model.isAvailable()) {
			List list = Collections.emptyList();
			if (list == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return list;
			}
		} else {
			List list = Collections.singletonList(this.createAddAction(Checks.notNull(treeItem.getCommit()), null, null));
			if (list == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return list;
			}
		}
	}

	@Override
	public boolean deleteComments(@NotNull List comments) {
		if (comments == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (!this.model.isAvailable()) {
			return false;
		} else {
			ArrayList toDelete = new ArrayList();
			Iterator iterator = comments.iterator();

			while (iterator.hasNext()) {
				CommentItem comment = (CommentItem) iterator.next();
				if (comment instanceof AbstractComment) {
					toDelete.add((AbstractComment) comment);
				}
			}

			if (toDelete.isEmpty()) {
				return true;
			} else {
				this.deleteCommentsAsync(toDelete);
				return true;
			}
		}
	}

	@Override
	public boolean deleteComment(CommentItem comment) {
		if (comment == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (this.model.isAvailable() && comment instanceof AbstractComment) {
			this.deleteCommentsAsync(Collections.singletonList(comment));
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void addListener(@NotNull ChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else {
			this.model.addListener(new ListenerAdapter(this, listener));
		}
	}

	@Override
	public void removeListener(@NotNull ChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		}
		// Adapters are equal when they wrap the same listener for the same provider.
		this.model.removeListener(new ListenerAdapter(this, listener));
	}

	/**
	 * Returns the tree's comments for the position's commit and file. The line within the file
	 * does not filter the result, and the tree's list is returned as it is.
	 */
	public List getCommentsFor(@NotNull DiffLinePosition item) {
		if (item == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (!this.model.isAvailable()) {
			List list = Collections.emptyList();
			if (list == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return list;
			}
		} else {
			CommentTree l_commentTree = this.model.getCommentTree();
			if (l_commentTree == null) {
				List list = Collections.emptyList();
				if (list == null) {
					throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
				} else {
					return list;
				}
			} else {
				List list = l_commentTree.getComments(item.getCommit(), item.getFile());
				if (list == null) {
					throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
				} else {
					return list;
				}
			}
		}
	}

	@Override
	public boolean hasComments() {
		return this.model.isAvailable();
	}

	@Override
	public boolean isEnabled() {
		return this.model.isAvailable();
	}

	@Override
	public boolean renderComment(@NotNull CommentRow comment, @NotNull DetailsPanel graphics) {
		if (comment == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (graphics == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else if (!this.model.isAvailable()) {
			return false;
		} else if (!(comment instanceof PositionedComment)) {
			return false;
		} else {
			CommentDetailsRenderer.render((PositionedComment) comment, graphics, new DateFormatter(this.viewContext.getDateSettings()));
			return true;
		}
	}

	@Override
	public boolean buildCommentMenu(@NotNull CommentRow comment, @NotNull PopupMenuBuilder menu) {
		if (comment == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (menu == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else if (!this.model.isAvailable()) {
			return false;
		} else if (!(comment instanceof PositionedComment)) {
			return false;
		} else {
			PositionedComment h = (PositionedComment) comment;
			menu.add(this.setActionEnabled(new ReplyAction(this, LabelUtils.getLabel("Reply"), h), true));
			menu.addSeparator();
			menu.add(this.setActionEnabled(new EditAction(this, LabelUtils.getLabel("Edit Comment"), h), h.isHidden()));
			menu.add(new DeleteAction(this, LabelUtils.getLabel("Delete Comment"), h));
			return true;
		}
	}

	@Override
	public boolean buildMenu(@NotNull Object target, int y, @NotNull PopupMenuBuilder menu) {
		if (target == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (menu == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"2"}));
		} else if (!this.model.isAvailable()) {
			return false;
		} else {
			DiffLinePosition position = (DiffLinePosition) target;
			menu.add(this.createAddAction(position.getCommit(), position.getFile(), Integer.valueOf(y)));
			return true;
		}
	}

	@Override
	public boolean paintComment(int y, int width, @NotNull CommentRow comment, @NotNull GC gc) {
		if (!this.model.isAvailable()) {
			return false;
		} else if (!(comment instanceof PositionedComment)) {
			return false;
		} else {
			PositionedComment tmpComment = (PositionedComment) comment;
			CommentRecord record = tmpComment.getSource();
			// Remotely added comments get a different system color from the rest.
			Color color_text = tmpComment.isAddedRemotely() ? gc.getDevice().getSystemColor(9) : gc.getDevice().getSystemColor(2);
			StringBuilder l_buff = new StringBuilder();
			if (SHOW_COMMENT_ID) {
				l_buff.append("(");
				l_buff.append(record.getSource().getId());
				l_buff.append(") ");
			}

			// Newlines are turned into spaces so that the whole text fits on one row.
			l_buff.append(Tokenizer.toPlainText(record.getText()).replace("\n", " "));
			// The row shows the author and creation time, and an updater and update time are
			// appended when present.
			String date = record.getAuthor().getName() + " at " + this.viewContext.getDateSettings().getDateTimeFormat().format(record.getAuthor().getDate());
			if (record.getUpdated() != null) {
				date = date + ", updated by " + record.getUpdated().getName() + " at " + this.viewContext.getDateSettings().getDateTimeFormat().format(record.getUpdated().getDate());
			}

			int dateWidth = gc.textExtent(date).x;
			// The text may take the row width minus the date width minus a 20-pixel gap; width 600
			// and a 180-pixel date leave 400 pixels.
			String text = TRUNCATOR.shorten(l_buff.toString(), width - dateWidth - 20, gc);
			gc.setForeground(color_text);
			int x = getIndent(tmpComment);
			gc.drawText(text, x, y, true);
			// The date ends exactly at the right edge of the row.
			gc.drawText(date, width - dateWidth, y, true);
			if (tmpComment.isDeletedRemotely()) {
				// The strike-through uses the measured size of the shortened text and runs across
				// its vertical center.
				Point textExtent = gc.textExtent(text);
				int textWidth = textExtent.x;
				int textCenter = y + textExtent.y / 2;
				gc.drawLine(x, textCenter, x + textWidth, textCenter);
			}

			return true;
		}
	}

	@Override
	public boolean activateComment(@NotNull CommentRow comment) {
		if (comment == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (this.model.isAvailable() && comment instanceof PositionedComment) {
			PositionedComment h = (PositionedComment) comment;
			if (h.isHidden()) {
				this.editComment(h);
			} else {
				this.replyComment(h);
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isCommentingEnabled() {
		return this.model.isAvailable();
	}

	@Override
	public boolean isSelectable(@NotNull Branch target, Branch branch) {
		if (target == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (!this.model.isAvailable()) {
			return false;
		} else {
			return target.isReviewable();
		}
	}

	@Override
	public boolean showCommentDiff(@NotNull RepoLocation repo, @NotNull Branch target, Branch branch) {
		if (repo == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (target == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else if (!this.model.isAvailable()) {
			return false;
		} else {
			PullRequestViewer.show(repo, branch != null ? branch : target, this.session, this.viewContext);
			return true;
		}
	}

	@Override
	public void drawComments(@NotNull List comments, @NotNull PopupMenuBuilder menu) {
		if (comments == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (menu == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else {
			this.renderer.populateMenu(comments, menu, this.context.getReviewTree().getRepoLocation());
		}
	}

	/**
	 * Returns a read-only view of the map's list for the commit, so later changes to the model's
	 * list show through. It returns an empty list when the model is unavailable, the map is null
	 * or the commit has no entry.
	 */
	private List findComments(@NotNull Commit commit) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (!this.model.isAvailable()) {
			List list = Collections.emptyList();
			if (list == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return list;
			}
		} else {
			Map l_commentMap = this.model.getCommentMap();
			if (l_commentMap == null) {
				List list = Collections.emptyList();
				if (list == null) {
					throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
				} else {
					return list;
				}
			} else {
				List list = (List) l_commentMap.get(commit);
				if (list == null) {
					list = Collections.emptyList();
					if (list == null) {
						throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
					} else {
						return list;
					}
				} else {
					List unmodifiableList = Collections.unmodifiableList(list);

					if (unmodifiableList == null) {
						throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
					} else {
						return unmodifiableList;
					}
				}
			}
		}
	}

	/**
	 * The repository location is captured when the menu is built, not when the action runs. The
	 * file and line are null for commit-level actions.
	 */
	private AbstractAction createAddAction(@NotNull Commit commit, RepositoryPath version, Integer lineNumber) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else {
			RepoLocation context = this.context.getReviewTree().getRepoLocation();
			return new AddCommentAction(this, LabelUtils.getLabel("Add Review Comment"), commit, version, lineNumber, context);
		}
	}

	/**
	 * Opens the new-comment dialog, and NewCommentAction does the work once the dialog completes.
	 * NewCommentAction takes the line number before the file, the reverse of this method's
	 * parameter order.
	 */
	void addCommentAsync(Commit commit, RepositoryPath version, Integer lineNumber, RepoLocation context) {
		final TaskListener listener = this.session.getTaskListener();
		final CommentSource source = CommentSource.forNewComment(this.viewContext.getWindow().getShell(), listener);
		source.open(new NewCommentAction(this, source, commit, lineNumber, version, context, listener));
	}

	/**
	 * Returns the same action so that the call can be nested inside menu.add.
	 */
	private AbstractAction setActionEnabled(AbstractAction action, boolean enabled) {
		action.setEnabled(enabled);
		return action;
	}

	/**
	 * Submits a ResolveCommentsTask labelled "Delete Comment" to the session queue and returns at
	 * once. No confirmation happens here; DeleteAction asks before calling this.
	 */
	final void deleteCommentsAsync(final List comments) {
		RepoLocation context = this.context.getReviewTree().getRepoLocation();
		final TaskListener listener = this.session.getTaskListener();
		this.session.getQueue().submit(new ResolveCommentsTask(this, context, listener, comments), new ActionLabel("Delete Comment"));
	}

	/**
	 * The edit dialog is prefilled with the comment's current body, and EditCommentAction receives
	 * the record it updates.
	 */
	void editComment(AbstractComment comment) {
		RepoLocation context = this.context.getReviewTree().getRepoLocation();
		CommentRecord source = comment.getSource();
		final TaskListener listener = this.session.getTaskListener();
		final CommentSource dialog = CommentSource.forEdit(this.viewContext.getWindow().getShell(), listener);
		dialog.setText(comment.getBody());
		dialog.open(new EditCommentAction(this, dialog, context, listener, source));
	}

	/**
	 * The reply dialog starts empty, and AddInlineCommentAction receives the parent record the
	 * reply attaches to.
	 */
	void replyComment(PositionedComment comment) {
		RepoLocation context = this.context.getReviewTree().getRepoLocation();
		CommentRecord source = comment.getSource();
		final TaskListener listener = this.session.getTaskListener();
		final CommentSource dialog = CommentSource.forReply(this.viewContext.getWindow().getShell(), listener);
		dialog.open(new AddInlineCommentAction(this, dialog, context, listener, source));
	}

	/**
	 * Writes a header line "Pull request from X to Y ('title')" and the description rendered as
	 * markdown. A Versions list follows when more than one of the pull request's commits is found
	 * in the review tree, or when any commit is not found.
	 */
	private void writePullRequest(@NotNull PullRequestRecord item, @NotNull StyledTextBuilder writer, @NotNull Commit commit, @NotNull MarkdownStyle markdownStyle) {
		if (item == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (writer == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"2"}));
		} else if (markdownStyle == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"3"}));
		} else {
			writer.newLines(2);
			int indent = 25;
			int iconPadding = 24;
			TextStyle region = CommentFormatter.beginHeader(writer, indent, iconPadding);
			writer.append("Pull request from ");
			writer.appendBold(item.getSourceRepo().getDisplayName());
			writer.append(" to ");
			writer.appendBold(item.getTargetRepo().getDisplayName());
			writer.append(" ('");
			writer.append(item.getFirstItemDetails().getTitle());
			writer.append("')");
			CommentFormatter.endHeader(writer, region);
			writer.setStyle((TextStyle) null);
			writer.newLines(1);
			MarkdownRenderer.render(item.getFirstItem().getDescription().getText(), writer, markdownStyle);
			ReviewTree tree = this.context.getReviewTree();
			// This is a copy, so removing each found commit in the loop below leaves only the
			// commits that were not found. For example, with commits A, B and C where C is not in
			// the tree, A and B are listed with details and C is listed afterwards as not yet
			// pulled.
			ArrayList l_commits = new ArrayList(item.getCommits());
			ArrayList l_items = new ArrayList();
			boolean unresolved = false;
			Iterator iterator = l_commits.iterator();

			Commit l_commit;
			while (iterator.hasNext()) {
				l_commit = (Commit) iterator.next();
				TreeItem line1 = tree.findItem(l_commit);
				if (line1 == null) {
					unresolved = true;
				} else {
					l_items.add(line1);
				}
			}

			Collections.sort(l_items, TreeItemComparator.INSTANCE);
			// A single found commit with nothing missing produces no Versions section.
			if (l_items.size() > 1 || unresolved) {
				writer.newLines(2);
				writer.appendBold("Versions");
				iterator = l_items.iterator();

				while (iterator.hasNext()) {
					TreeItem line2 = (TreeItem) iterator.next();
					l_commit = Checks.notNull(line2.getCommit());
					l_commits.remove(l_commit);
					writer.newLines(1);
					writer.append("• ");
					// The commit being shown is in bold, and every other version is a selectCommit
					// link carrying its hash.
					if (ObjectUtils.areEqual(l_commit, commit)) {
						writer.appendBold(CommitFormat.format(l_commit));
					} else {
						writer.appendLink(CommitFormat.format(l_commit), "norterex://selectCommit?" + l_commit.getHash());
					}

					Commit li = line2.getCommit();
					// Without a commit, the date and author details for this entry are skipped.
					if (li == null) {
						continue;
					}

					Date info = li.getDate();
					if (info != null) {
						writer.append(" from ", 16);
						writer.append((new DateFormatter(this.viewContext.getDateSettings())).format(info));
					}

					writer.append(" by ", 16);
					String name = li.getAuthorName();
					String email = li.getAuthorEmail();
					// The author becomes a mailto link whenever an email exists, labelled with the
					// name if there is one. A name alone is plain text, and with neither the entry
					// shows "<unknown>".
					if (name != null && email != null) {
						writer.appendLink(name, "norterex://mailto?" + email);
					} else if (email != null) {
						writer.appendLink(email, "norterex://mailto?" + email);
					} else if (name != null) {
						writer.append(name);
					} else {
						writer.appendEmphasized("<unknown>");
					}
				}

				// commits of the pull request that are not known locally
				iterator = l_commits.iterator();

				while (iterator.hasNext()) {
					l_commit = (Commit) iterator.next();
					writer.newLines(1);
					writer.append("• ");
					writer.append(CommitFormat.format(l_commit));
					writer.append(" (not yet pulled or not present anymore, try pulling branch ", 16);
					writer.append(item.getSourceRepo().getDisplayName());
					writer.append(")", 16);
				}

			}
		}
	}

	/**
	 * The header is written in the header font, then the style is reset before the text from
	 * getText is rendered as markdown.
	 */
	private void writeReply(@NotNull PullRequestComment reply, @NotNull StyledTextBuilder writer, @NotNull MarkdownStyle markdownStyle) {
		if (reply == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (writer == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else if (markdownStyle == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"2"}));
		} else {
			writer.setStyle(new TextStyle(FontStyle.HEADER));
			CommentRenderer.writeHeader(reply, writer, this.viewContext.getRenderContext());
			writer.setStyle((TextStyle) null);
			writer.newLines(1);
			MarkdownRenderer.render(reply.getText(), writer, markdownStyle);
		}
	}

	/**
	 * Scans every pull request in the index, keeps those whose commit list contains the commit,
	 * and sorts them with PullRequestDateComparator. The result is an empty list when none match.
	 */
	private static List findPullRequests(@NotNull Commit commit, @NotNull PullRequestIndex reviewSet) {
		if (commit == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"0"}));
		} else if (reviewSet == null) {
			throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", new Object[]{"1"}));
		} else {
			ArrayList pullRequests = new ArrayList();
			Iterator iterator = reviewSet.values().iterator();

			while (iterator.hasNext()) {
				PullRequestRecord line = (PullRequestRecord) iterator.next();
				if (line.getCommits().contains(commit)) {
					pullRequests.add(line);
				}
			}

			Collections.sort(pullRequests, PullRequestDateComparator.INSTANCE);
			if (pullRequests == null) {
				throw new IllegalStateException(String.format("@NotNull method must not return null", new Object[0]));
			} else {
				return pullRequests;
			}
		}
	}

	/**
	 * Adds 20 pixels per ancestor in the thread; a comment under a reply under a root comment gets
	 * 40.
	 */
	private static int getIndent(PositionedComment comment) {
		PositionedComment parent = comment.getParent();
		return parent == null ? 0 : 20 + getIndent(parent);
	}

	static {
		TRUNCATOR = TextShortener.INSTANCE;
		SHOW_COMMENT_ID = Config.getBoolean("review.comment.showId", false);
	}


}
