package norterex;

/** A column of a {@link UserView}: its title and the text of a row's item. */
abstract class TableColumn {
    private final String title;

    TableColumn(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public abstract String getText(Object item);
}
