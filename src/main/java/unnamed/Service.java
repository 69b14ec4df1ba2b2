/*
 * Holds one service's key, name, shortcut, message length limit and its accounts. Accounts are matched by username
 * when one is replaced or removed. The screens read and index the account vector directly through
 * getAccounts.
 */
package unnamed;

import java.util.Vector;

public class Service {

    public Service() {
    }

    /**
     * True for null or for a zero-length string; a string of only spaces counts as not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    private String key;
    private String name;
    private char shortcut;
    private int maxChars;
    private Vector accounts;

    public Service(String key, String name, char shortcut, int maxChars) {
        this.key = key;
        this.name = name;
        this.shortcut = shortcut;
        this.maxChars = maxChars;
        accounts = new Vector();
    }

    /**
     * Replaces the first stored account whose username equals the given one, keeping its position
     * in the vector; if none matches, nothing is added.
     */
    public void updateAccount(Account account) {
        for (int i = 0; i < accounts.size(); i++) {
            Account existing = (Account) accounts.elementAt(i);
            if (existing.getUsername().equals(account.getUsername())) {
                accounts.setElementAt(account, i);
                return;
            }
        }
    }

    /**
     * Removes only the first account with a matching username, so the argument need not be the
     * same object that is stored.
     */
    public void removeAccount(Account account) {
        for (int i = 0; i < accounts.size(); i++) {
            Account existing = (Account) accounts.elementAt(i);
            if (existing.getUsername().equals(account.getUsername())) {
                accounts.removeElement(existing);
                return;
            }
        }
    }

    public void addAccount(Account account) {
        accounts.addElement(account);
    }

    /**
     * Returns the live vector, so list screens index into it and any change they make shows up
     * here.
     */
    public Vector getAccounts() {
        return accounts;
    }

    public void setAccounts(Vector accounts) {
        this.accounts = accounts;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public char getShortcut() {
        return shortcut;
    }

    public void setShortcut(char shortcut) {
        this.shortcut = shortcut;
    }

    public int getMaxChars() {
        return maxChars;
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }
}
