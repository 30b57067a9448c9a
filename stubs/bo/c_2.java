package bo;

/** Stand-in for a type of the ad SDK that the mediation classes name; the app calls none of it. */
public class c_2 {

    public static class b_2 {
    }
}
