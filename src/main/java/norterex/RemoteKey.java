package norterex;

/** A section whose rows drop a common name prefix when rendered. */
public interface RemoteKey extends ReviewKey
{
	String getPrefix();
}
