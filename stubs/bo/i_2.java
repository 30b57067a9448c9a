package bo;

/** Stand-in for a type of the ad SDK that the mediation classes name; the app calls none of it. */
public class i_2 {
}
