package norterex;

public enum BranchType {
    DEFAULT, DISABLED, MISSING, UNREADABLE;

    public static String label(BranchType type) {
        switch (type) {
            case DISABLED: return "Disabled";
            case MISSING: return "Missing";
            case UNREADABLE: return "Unreadable";
            default: return "Repository";
        }
    }
}
