/*
 * Abstract base class that declares no members beyond those it inherits.
 */
package text.search;

public abstract class AuthBase extends com.google.android.gms.internal.auth.j {}
