/**
 * What the touch layer (MenuScreen) is: it turns pointer events into the game's keys.
 */
interface InputHandler {
}
