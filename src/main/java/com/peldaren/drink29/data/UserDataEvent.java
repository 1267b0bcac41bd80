/*
 * Declares no fields or methods, so only its type carries meaning.
 */
package com.peldaren.drink29.data;

public class UserDataEvent {
}
