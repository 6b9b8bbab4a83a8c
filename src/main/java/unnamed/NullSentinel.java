package unnamed;

// Stands in for null: equal only to null or to itself.
final class NullSentinel
{
    private NullSentinel(byte marker)
    {
    }

    /**
     * Returns true for null and for itself only, so it compares equal to an absent value.
     */
    public final boolean equals(Object obj)
    {
        if (obj == null || obj == this)
        {
            return true;
        }
        return false;
    }

    public final String toString()
    {
        return "null";
    }

    NullSentinel()
    {
        this((byte) 0);
    }
}
