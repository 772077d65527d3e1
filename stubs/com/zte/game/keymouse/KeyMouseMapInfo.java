// Stand-in for the vendor game framework's key-mouse mapping (com.zte.game.keymouse). The sources
// use it only as a type.
package com.zte.game.keymouse;

public class KeyMouseMapInfo {
}
