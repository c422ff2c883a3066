package be.dalbevo.copainmods.power;

import java.text.Normalizer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One registry per server: get always reads the overworld's data storage, so lines and endpoints
 * from every dimension share it.
 */
public final class PowerLines extends SavedData {
    public record Line(UUID id, UUID owner, String name, boolean enabled, int rate, UUID meter, String usage, UUID company) {
        public Line(UUID id, UUID owner, String name, boolean enabled, int rate, UUID meter) {
            this(id, owner, name, enabled, rate, meter, "", null);
        }
        /**
         * Records are immutable: each of these returns a changed copy, which only replaces the
         * stored line once passed to put.
         */
        public Line state(boolean active){return new Line(id,owner,name,active,rate,meter,usage,company);}
        public Line capacity(int value){return new Line(id,owner,name,enabled,value,meter,usage,company);}
        public Line control(UUID value){return new Line(id,owner,name,enabled,rate,value,usage,company);}
        public Line title(String value){return new Line(id,owner,value,enabled,rate,meter,usage,company);}
        public Line purpose(String value){return new Line(id,owner,name,enabled,rate,meter,value,company);}
        public Line supplier(UUID value){return new Line(id,owner,name,enabled,rate,meter,usage,value);}
    }
    public record Endpoint(UUID id, UUID owner, String kind, String dimension, long pos,
            String name, String profile, Set<UUID> lines, UUID client,
            boolean enabled, long delivered, long daily, long monthly, long transported,
            long stored, long injected, long dailyInjected, int input, int output, long seen) { }
    private final Map<UUID,Endpoint> endpoints=new LinkedHashMap<>();
    /**
     * Returns a copy, so callers can iterate while endpoints change.
     */
    public Collection<Endpoint> endpoints(){return List.copyOf(endpoints.values());}
    public void forget(UUID id){if(endpoints.remove(id)!=null)setDirty();}
    public void remember(PowerDevice d){
        // Devices without an owner or level are skipped. The 100 000 cap only blocks new ids, so
        // endpoints already known keep updating.
        if(d.owner()==null||d.getLevel()==null||(endpoints.size()>=100_000&&!endpoints.containsKey(d.deviceId())))return;
        Endpoint previous=endpoints.get(d.deviceId());
        endpoints.put(d.deviceId(),new Endpoint(d.deviceId(),d.owner(),d.kind.name(),d.getLevel().dimension().location().toString(),
                d.getBlockPos().asLong(),d.building(),d.profile(),d.lines(),d.client(),d.enabled(),
                d.delivered(),d.dailyDelivered(),d.monthlyDelivered(),d.transported(),d.buffer.stored(),d.injected(),d.dailyInjected(),
                d.inputRate(),d.outputRate(),System.currentTimeMillis()));
        // Chunks are notified only for a new endpoint or a change in line membership or enabled
        // state; counter updates just mark the data dirty.
        if(previous==null||!previous.lines().equals(d.lines())||previous.enabled()!=d.enabled())
            PowerChunks.changed(d.getLevel().getServer());
        setDirty();
    }
    public static String label(String value,int maximum){
        if(value==null)throw new IllegalArgumentException("Nom requis.");
        String clean=Normalizer.normalize(value.strip().replaceAll("\\s+"," "),Normalizer.Form.NFC);
        // Length is checked after trimming, collapsing whitespace runs and NFC normalization,
        // counted in UTF-16 chars; e.g. "  Rue   du  Port " becomes "Rue du Port" (11). Control
        // characters and §, |, <, > are refused.
        if(clean.isBlank()||clean.length()>maximum||clean.codePoints().anyMatch(c->Character.isISOControl(c)||c=='§'||c=='|'||c=='<'||c=='>'))
            throw new IllegalArgumentException("Texte : 1 à "+maximum+" caractères lisibles.");
        return clean;
    }
    public static final SavedData.Factory<PowerLines> FACTORY=new SavedData.Factory<>(PowerLines::new,PowerLines::load);
    private final Map<UUID,Line> lines=new LinkedHashMap<>();
    public static PowerLines get(MinecraftServer server){return server.overworld().getDataStorage().computeIfAbsent(FACTORY,"copainpower_lines");}
    public Collection<Line> owned(UUID owner){return lines.values().stream().filter(l->l.owner().equals(owner)).toList();}
    public Line find(UUID id){return lines.get(id);}
    public static String name(String value){ return label(value,48);}
    public Line create(UUID id,UUID owner,String name){
        name=name(name); Line previous=lines.get(id);
        // Repeating a create with the same id, owner and name, ignoring case, returns the existing
        // line unchanged instead of failing.
        if(previous!=null){if(previous.owner().equals(owner)&&previous.name().equalsIgnoreCase(name))return previous;throw new IllegalArgumentException("Identifiant de ligne déjà utilisé.");}
        for(Line l:owned(owner))if(l.name().equalsIgnoreCase(name))throw new IllegalArgumentException("Tu possèdes déjà une ligne portant ce nom.");
        if(owned(owner).size()>=64)throw new IllegalArgumentException("Maximum 64 lignes par fournisseur.");
        // New lines start enabled at the maximum rate of 512 000, with no meter and no company.
        Line line=new Line(id,owner,name,true,512_000,null); put(line); return line;
    }
    public void put(Line line){
        // Names are unique per owner ignoring case; the line itself is excluded so it can be
        // stored again under its own name. The name text rules are applied in create and load, not
        // here.
        for(Line other:owned(line.owner()))if(!other.id().equals(line.id())&&other.name().equalsIgnoreCase(line.name()))
            throw new IllegalArgumentException("Nom de ligne déjà utilisé.");
        if(line.rate()<1||line.rate()>512_000)throw new IllegalArgumentException("Limite de ligne : 1 à 512000 FE par cycle.");
        lines.put(line.id(),line); setDirty();
    }
    public void delete(UUID id){if(lines.remove(id)!=null)setDirty();}

    @Override public CompoundTag save(CompoundTag tag,HolderLookup.Provider registries){
        tag.putInt("version",1);CompoundTag entries=new CompoundTag();
        for(Line l:lines.values()){CompoundTag t=new CompoundTag();t.putUUID("owner",l.owner());t.putString("name",l.name());
            t.putBoolean("enabled",l.enabled());t.putInt("rate",l.rate());t.putString("usage",l.usage());
            if(l.company()!=null)t.putUUID("company",l.company());
            // Meter and company are written only when set; load reads them back as null when
            // absent.
            if(l.meter()!=null)t.putUUID("meter",l.meter());entries.put(l.id().toString(),t);}
        tag.put("lines",entries);
        CompoundTag devices=new CompoundTag();
        for(Endpoint e:endpoints.values()){CompoundTag t=new CompoundTag();
            t.putUUID("owner",e.owner());t.putString("kind",e.kind());t.putString("dimension",e.dimension());
            t.putLong("pos",e.pos());t.putString("name",e.name());t.putString("profile",e.profile());
            ListTag lineIds=new ListTag();for(UUID lineId:e.lines())lineIds.add(StringTag.valueOf(lineId.toString()));
            t.put("lines",lineIds);if(e.client()!=null)t.putUUID("client",e.client());
            t.putBoolean("enabled",e.enabled());t.putLong("delivered",e.delivered());t.putLong("daily",e.daily());
            t.putLong("monthly",e.monthly());t.putLong("transported",e.transported());t.putLong("stored",e.stored());
            // Input and output rates are not saved; load sets them to 0.
            t.putLong("injected",e.injected());t.putLong("dailyInjected",e.dailyInjected());t.putLong("seen",e.seen());
            devices.put(e.id().toString(),t);}
        tag.put("endpoints",devices);return tag;
    }
    public static PowerLines load(CompoundTag tag,HolderLookup.Provider registries){
        PowerLines data=new PowerLines();CompoundTag entries=tag.getCompound("lines");
        for(String key:entries.getAllKeys()){CompoundTag t=entries.getCompound(key);
            // Stored names go through name() again and rates are range-checked, so one invalid
            // entry throws and fails the whole load.
            Line l=new Line(UUID.fromString(key),t.getUUID("owner"),name(t.getString("name")),t.getBoolean("enabled"),
                    t.getInt("rate"),t.hasUUID("meter")?t.getUUID("meter"):null,t.getString("usage"),
                    t.hasUUID("company")?t.getUUID("company"):null);
            if(l.rate()<1||l.rate()>512_000)throw new IllegalArgumentException("Registre de lignes invalide.");
            data.lines.put(l.id(),l);}
        CompoundTag devices=tag.getCompound("endpoints");
        for(String key:devices.getAllKeys()){CompoundTag t=devices.getCompound(key);LinkedHashSet<UUID>lineIds=new LinkedHashSet<>();
            for(Tag id:t.getList("lines",Tag.TAG_STRING))lineIds.add(UUID.fromString(id.getAsString()));
            UUID id=UUID.fromString(key);
            data.endpoints.put(id,new Endpoint(id,t.getUUID("owner"),t.getString("kind"),
                    t.getString("dimension"),t.getLong("pos"),t.getString("name"),t.getString("profile"),Set.copyOf(lineIds),
                    t.hasUUID("client")?t.getUUID("client"):null,t.getBoolean("enabled"),
                    t.getLong("delivered"),t.getLong("daily"),t.getLong("monthly"),t.getLong("transported"),
                    t.getLong("stored"),t.getLong("injected"),t.getLong("dailyInjected"),0,0,t.getLong("seen")));}
        return data;
    }
}
