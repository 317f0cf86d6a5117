/*
 * Declares no members, so implementing it adds no constants.
 */
package solberel.kernel.security;

public interface SecurityConstants
{
}
