final class NClosure extends Thread {
   private final MenuScreen menu;

   NClosure(MenuScreen menu) {
      this.menu = menu;
   }

   public final void run() {
      SaveStore.writeHeader();
      SaveStore.writeRole();
      SaveStore.writeItems();
      SaveStore.writeEquipment();
      SaveStore.writeSkills();
      SaveStore.writeTasks();
      SaveStore.writeFlags();
      SaveStore.writeMap();
      SaveStore.writeCompanions();
      SaveStore.writeSettings();
      SaveStore.writeIndex();
      Game.saveSlots[this.menu.selectedIndex][0] = Game.describeSlot();
      Game.saveSlots[this.menu.selectedIndex][1] = Game.formatSlotDetail(Game.slotDetail);
      MenuScreen.setState((byte)99);
      this.menu.saveThread = null;
   }
}
