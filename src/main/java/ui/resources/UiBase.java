/*
 * Abstract subclass of BaseComponent that declares no members of its own.
 */
package ui.resources;

import components.BaseComponent;

public abstract class UiBase extends BaseComponent {
}
