/*
 * Declares the mod's boolean permission nodes with NeoForge and answers whether a player or
 * command source may perform an action. Nodes are built once into a static map keyed by the node
 * path without the copainmods namespace. register hands them to the gather event, and allowed
 * resolves them through the active permission handler. require adds a gate so that a base use node
 * must also pass, and policy wraps require as an AccessPolicy keyed by player UUID so that callers
 * holding only a UUID can check rights.
 */
package be.dalbevo.copainmods.permissions;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.common.Domain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/** Nœuds de permission NeoForge ; tout est refusé si LuckPerms est chargé sans être le gestionnaire actif. */
public final class ServerPermissions {
  /**
   * LinkedHashMap keeps declaration order for nodes(). ADMIN names the unprefixed actions from the
   * last loop whose default needs operator level 3 instead of true.
   */
  private static final Map<String,PermissionNode<Boolean>> NODES=new LinkedHashMap<>(); private static final Set<String> ADMIN=Set.of("admin","audit","election.open","election.suspend","identity.citizenship","justice.assign","government.appoint","storage.compact");
  static{for(String a:List.of("use","found","citizenship","manage","claim")){NODES.put("nations."+a,new PermissionNode<>("copainmods","nations."+a,PermissionTypes.BOOLEAN,(p,id,c)->true));}
    for(String a:List.of("menu","jobs","trade","pay","claim","counter","hud","bank","sell"))NODES.put("commerce."+a,new PermissionNode<>("copainmods","commerce."+a,PermissionTypes.BOOLEAN,(p,id,c)->true));
    NODES.put("commerce.admin",new PermissionNode<>("copainmods","commerce.admin",PermissionTypes.BOOLEAN,(p,id,c)->p!=null&&p.hasPermissions(3)));
    NODES.put("commerce.bankadmin",new PermissionNode<>("copainmods","commerce.bankadmin",PermissionTypes.BOOLEAN,(p,id,c)->p!=null&&p.hasPermissions(3)));
    NODES.put("government.manage",new PermissionNode<>("copainmods","government.manage",PermissionTypes.BOOLEAN,(p,id,c)->true));
    NODES.put("whitelist.use",new PermissionNode<>("copainmods","whitelist.use",PermissionTypes.BOOLEAN,(p,id,c)->true));
    for(String a:List.of("sync","inspect","list","enable","disable","reload","add","remove"))NODES.put("whitelist."+a,new PermissionNode<>("copainmods","whitelist."+a,PermissionTypes.BOOLEAN,(p,id,c)->p!=null&&p.hasPermissions(3)));
  for(String a:List.of("gmc","gms","gma","gmsp","fly","heal","feed","god"))NODES.put("essentials."+a+".others",new PermissionNode<>("copainmods","essentials."+a+".others",PermissionTypes.BOOLEAN,(p,id,c)->p!=null&&p.hasPermissions(3)));
  for(String a:List.of("use","home","sethome","delhome","homes","spawn","warp","warps","tpa","tpahere","tpaccept","tpdeny","tpacancel","tptoggle","back","msg","reply","ignore","craft","enderchest"))NODES.put("essentials."+a,new PermissionNode<>("copainmods","essentials."+a,PermissionTypes.BOOLEAN,(p,id,c)->true));
  for(String a:List.of("setspawn","setwarp","delwarp","tp","tphere","tppos","gmc","gms","gma","gmsp","fly","heal","feed","god","repair","speed","time","weather","broadcast","cooldown.bypass","homes.unlimited"))NODES.put("essentials."+a,new PermissionNode<>("copainmods","essentials."+a,PermissionTypes.BOOLEAN,(p,id,c)->p!=null&&p.hasPermissions(3)));
    // Unprefixed actions: for example election.open is in ADMIN, so its default needs level 3,
    // while election.vote defaults to true. The flag is read before the lambda is built, so the
    // set lookup happens once per node.
    for(String a:List.of("use","admin","audit","storage.compact","company.create","company.deposit","company.withdraw","company.pay","company.craft","company.brand","company.update","company.role","company.dissolve","shares.offer","shares.accept","leadership.offer","leadership.approve","leadership.accept","leadership.cancel","business.create","business.update","employment.propose","employment.accept","employment.end","contract.create","contract.transition","invoice.issue","invoice.pay","account.link","property.link","property.unlink","identity.register","identity.citizenship","election.open","election.suspend","election.candidate","election.vote","government.appoint","government.propose","government.vote","government.project","justice.open","justice.assign","justice.evidence","justice.decide","justice.appeal","justice.archive")){boolean administrative=ADMIN.contains(a);NODES.put(a,new PermissionNode<>("copainmods",a,PermissionTypes.BOOLEAN,(p,id,c)->administrative?(p!=null&&p.hasPermissions(3)):true));} }
  private ServerPermissions(){}
  /**
   * Adds every node in map order; allowed later passes these same instances to PermissionAPI.
   */
  public static void register(PermissionGatherEvent.Nodes event){NODES.values().forEach(event::addNodes);}
  public static boolean allowed(ServerPlayer player,String action){
    // Appointment is also granted to a holder of government.manage who is the snapshot's mayor
    // before termEnd, compared with wall-clock milliseconds. Any runtime failure while reading the
    // snapshot is swallowed, and the normal node check below still applies.
    if(action.equals("government.appoint")&&allowed(player,"government.manage"))try{Domain.Government g=CopainMods.service(player.server).snapshot().government;if(player.getUUID().equals(g.mayor())&&System.currentTimeMillis()<g.termEnd())return true;}catch(RuntimeException ignored){}
    // Denies when the action has no node or there is no active handler. It also denies when
    // LuckPerms is loaded but another handler is active. A runtime exception from the handler also
    // becomes a denial instead of propagating.
    var node=NODES.get(action);if(node==null)return false;ResourceLocation handler=PermissionAPI.getActivePermissionHandler();if(handler==null)return false;if(ModList.get().isLoaded("luckperms")&&!handler.getNamespace().equals("luckperms"))return false;try{return PermissionAPI.getPermission(player,node);}catch(RuntimeException e){return false;}}
  /**
   * A player source is checked as that player. A source with no entity, such as the server
   * console, needs permission level 4. Any other entity, for example a command block minecart, is
   * denied.
   */
  public static boolean allowed(CommandSourceStack source,String action){if(source.getEntity() instanceof ServerPlayer player)return allowed(player,action);return source.getEntity()==null&&source.hasPermission(4);}
  /**
   * Both a group gate and the specific node must pass. For example, essentials.tp needs
   * essentials.use and essentials.tp, while invoice.pay needs use and invoice.pay.
   */
  public static void require(ServerPlayer player,String action){if(!allowed(player,action.startsWith("essentials.")?"essentials.use":"use")||!allowed(player,action))throw new IllegalArgumentException("Permission refusée : copainmods."+action);}
  /**
   * Only the UUID built from two zero longs may skip the player lookup, and only for
   * property.revoke and election.finalize. Every other actor must be online, because node checks
   * need a ServerPlayer.
   */
  public static AccessPolicy policy(MinecraftServer server){return(actor,action)->{if(actor.equals(new UUID(0L,0L))&&(action.equals("property.revoke")||action.equals("election.finalize")))return;ServerPlayer p=server.getPlayerList().getPlayer(actor);if(p==null)throw new IllegalArgumentException("Joueur connecté requis.");require(p,action);};}
  /**
   * Appends the blocking notice under the same LuckPerms condition that makes allowed refuse
   * everything. This includes the case where no handler is active.
   */
  public static String diagnostic(){ResourceLocation h=PermissionAPI.getActivePermissionHandler();return "Permissions : "+h+" ; LuckPerms "+ModList.get().getModContainerById("luckperms").map(m->m.getModInfo().getVersion().toString()).orElse("absent")+(ModList.get().isLoaded("luckperms")&&(h==null||!h.getNamespace().equals("luckperms"))?" — BLOQUÉ : sélectionner le gestionnaire LuckPerms dans la configuration NeoForge.":"");}
  /**
   * Returns full node names with the copainmods prefix, in declaration order.
   */
  public static List<String> nodes(){return NODES.keySet().stream().map(s->"copainmods."+s).toList();}
}
