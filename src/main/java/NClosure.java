/**
 * Background thread that runs the GameUtils save steps in a fixed order. It then stamps the menu's
 * selected save slot with the current time and place name, sets menu state 99 and clears the
 * menu's saveThread reference.
 */
final class NClosure extends Thread {
   private final MenuScreen menu;

   NClosure(MenuScreen menu) {
      this.menu = menu;
   }

   public final void run() {
      GameUtils.saveOptionText();
      GameUtils.syncRoleSlots();
      GameUtils.saveInventory();
      GameUtils.captureRoleSlots();
      GameUtils.saveSkills();
      GameUtils.saveStory();
      GameUtils.saveStats();
      GameUtils.saveMapIndex();
      GameUtils.saveRoles();
      GameUtils.saveSettings();
      GameUtils.savePromo();
      Game.saveSlots[this.menu.selectedIndex][0] = Game.currentTimeString();
      Game.saveSlots[this.menu.selectedIndex][1] = Game.getPlaceName(Game.pendingValue);
      MenuScreen.setState((byte)99);
      this.menu.saveThread = null;
   }
}
