/*
 * Declares an empty class with no members and no superclass.
 */
package digital.cgpa.appcgpa;

public class RedeemHistoryActivity {
}
