/*
 * Abstract base class that declares no fields or methods.
 */
package models;

public abstract class BaseItem {
}
