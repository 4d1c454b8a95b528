/*
 * Orders pull request comments by the date in their author context, leaving null handling to
 * ObjectUtils.compare; the constructor is private, so byDate is the only instance.
 */
package norterex;

import java.util.Comparator;

class CommentDateComparator implements Comparator<PullRequestComment> {
    public static final Comparator<PullRequestComment> byDate = new CommentDateComparator();

    private CommentDateComparator() {}

    @Override
    public int compare(PullRequestComment o1, PullRequestComment o2) {
        return ObjectUtils.compare(o1.getAuthor().getDate(), o2.getAuthor().getDate());
    }
}
