/*
 * Reads every non-empty slot of the open container screen and turns it into raw item records and,
 * for priced auction entries, market listings. For each stack it gathers name, lore, tooltip,
 * enchantments and custom data, extracts a special-item identity, assesses identified items
 * against the canonical repository, parses price, remaining time and seller from the tooltip, and
 * picks a classification and fingerprint. A slot becomes a listing only on an auction-titled
 * screen, outside the player's inventory, with a parsed price and a preview hint in its lore; such
 * listings also carry an OpenContext for later click checks. A page summary is attached only on
 * auction screens whose title has a page counter.
 */
package dev.sydetor.market;

import dev.sydetor.canonical.CanonicalProvenance;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.EventItemAssessment;
import dev.sydetor.special.EventItemCondition;
import dev.sydetor.special.EventItemConditionEvaluator;
import dev.sydetor.special.MarketVariantSignature;
import dev.sydetor.special.SpecialItemIdentity;
import dev.sydetor.special.SpecialItemIdentityExtractor;
import dev.sydetor.special.SpecialItemObservation;
import dev.sydetor.special.VariantFingerprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class AuctionObserver {
    /**
     * One record per non-empty slot, listing or not; stack is a copy, and openContext is non-null
     * exactly when the slot also produced a listing.
     */
    public record RawItem(int slot,String screenTitle,String itemId,String name,int quantity,String components,Map<String,Integer>enchantments,List<String>lore,List<String>tooltipLines,Long parsedPrice, Integer remainingSeconds,String fingerprint,MarketModels.Classification classification,MarketModels.EventItemSnapshot eventItem,MarketModels.StorageCrateSnapshot storageCrate,ItemStack stack, OpenContext openContext) {}
    public record PageInfo(String category,int page,int totalPages,List<String> listingRefs,boolean complete){}
    /**
     * The two-argument form leaves pageInfo null, which capture uses for non-container screens.
     */
    public record Capture(List<MarketModels.AuctionListing>listings,List<RawItem>rawItems,PageInfo pageInfo){public Capture(List<MarketModels.AuctionListing>listings,List<RawItem>rawItems){this(listings,rawItems,null);}}
    /**
     * Whole-word match anywhere in the title: "Auktionen" or "Auktionshaus" match, but
     * "Auktionenliste" fails because the lookahead rejects a following letter or digit.
     */
    private static final Pattern AUCTION_TITLE = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])(?:auktion(?:en|shaus)?|auction(?:s| house)?)(?![\\p{L}\\p{N}])");
    private final CanonicalEventItemRepository canonicalEvents; private final DiscoveredSpecialItemRegistry discovered;
    /**
     * discovered may be null, as the single-argument constructor passes; capture then skips
     * discovery reporting.
     */
    public AuctionObserver(CanonicalEventItemRepository canonicalEvents, DiscoveredSpecialItemRegistry discovered) { this.canonicalEvents=canonicalEvents; this.discovered=discovered; }
    public AuctionObserver(CanonicalEventItemRepository canonicalEvents) { this(canonicalEvents,null); }

    /**
     * Snapshot of a listing slot at capture time; expiresAt is observedAt plus the parsed
     * remaining seconds, or null when no remaining time was parsed.
     */
    public record OpenContext(int containerId,int stateId,int slot,int quantity,String baseItem,String specialItemId,String normalizedFingerprint,long price,long observedAt,Long expiresAt,String listingId){
        // Same listing in the same menu state, observed at most two minutes ago and not yet expired.
        public boolean matches(int currentContainerId,int currentStateId,int currentSlot,int currentQuantity,String currentBase,String currentSpecialId,String currentFingerprint,Long currentPrice,String currentListingId,long now){
            // Example: observed at 10 000 with expiresAt 70 000, a check at 80 000 fails on expiry
            // although it is inside the 120 000 ms window; a null currentPrice or a now before
            // observedAt also fails.
            return containerId==currentContainerId&&stateId==currentStateId&&slot==currentSlot&&quantity==currentQuantity&&baseItem.equals(currentBase)&&Objects.equals(specialItemId,currentSpecialId)&&normalizedFingerprint.equals(currentFingerprint)&&currentPrice!=null&&price==currentPrice&&listingId.equals(currentListingId)&&now>=observedAt&&now-observedAt<=120_000&&(expiresAt==null||now<expiresAt);
        }
    }
    /**
     * Identified special items are fingerprinted by their variant observation; others by item id,
     * enchantments ordered by name in a TreeMap, and relevant custom data joined with the custom
     * model data, which appears as the text null when absent.
     */
    public static String normalizedFingerprint(ItemStack stack){String base=BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();var identity=SpecialItemIdentityExtractor.extract(stack);if(identity.isPresent())return VariantFingerprint.of(SpecialItemObservation.from(stack,identity.get()));Map<String,Integer>enchantments=new TreeMap<>();for(var entry:stack.getEnchantments().entrySet())enchantments.put(entry.getKey().getRegisteredName(),entry.getIntValue());return Fingerprint.normal(base,enchantments,SpecialItemObservation.relevantCustomData(stack)+"|"+stack.get(DataComponents.CUSTOM_MODEL_DATA));}
    public boolean isAuctionScreen(Minecraft client) {
        if(!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) return false;
        return AUCTION_TITLE.matcher(MarketText.plain(screen.getTitle().getString())).find();
    }

    /**
     * Non-container screens yield empty lists and no page info.
     */
    public Capture capture(Minecraft client) {
        if(client.gui.screen() instanceof AbstractContainerScreen<?> screen){
            boolean auctionScreen=isAuctionScreen(client);
            String title=MarketText.plain(screen.getTitle().getString());List<MarketModels.AuctionListing>listings=new ArrayList<>();List<RawItem>raw=new ArrayList<>();int hintedSlots=0;
            // Any RuntimeException while building the advanced tooltip leaves the hover name as
            // its only line. On auction screens, slots not in the player's inventory, or all slots
            // when there is no player, get page, total, category and slot index taken from the
            // title.
            for(Slot slot:screen.getMenu().slots){ItemStack stack=slot.getItem();if(stack.isEmpty())continue;String itemId=BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();String name=stack.getHoverName().getString();var itemLore=stack.get(DataComponents.LORE);List<String>lore=itemLore==null?List.of():itemLore.lines().stream().map(Component::getString).toList();List<String>tooltipLines;try{tooltipLines=stack.getTooltipLines(Item.TooltipContext.of(client.level),client.player,TooltipFlag.ADVANCED).stream().map(Component::getString).toList();}catch(RuntimeException ignored){tooltipLines=List.of(name);}String components=stack.getComponents().toString();Map<String,Integer>enchantments=new TreeMap<>();for(var entry:stack.getEnchantments().entrySet())enchantments.put(entry.getKey().getRegisteredName(),entry.getIntValue());String relevantCustom=SpecialItemObservation.relevantCustomData(stack);String custom=relevantCustom+"|"+stack.get(DataComponents.CUSTOM_MODEL_DATA);String model=String.valueOf(stack.get(DataComponents.CUSTOM_MODEL_DATA));Map<String,String>metadata=new TreeMap<>();if(auctionScreen&&(client.player==null||slot.container!=client.player.getInventory())){metadata.put("auctionTotalPages",Integer.toString(AuctionMenu.page(title).total()));metadata.put("auctionPage",Integer.toString(AuctionMenu.page(title).number()));metadata.put("auctionCategory",AuctionMenu.page(title).category());metadata.put("auctionSlot",Integer.toString(slot.index));}
                if(stack.get(DataComponents.CUSTOM_DATA)!=null)metadata.put("custom_data",stack.get(DataComponents.CUSTOM_DATA).toString());if(stack.get(DataComponents.CUSTOM_MODEL_DATA)!=null)metadata.put("custom_model_data",stack.get(DataComponents.CUSTOM_MODEL_DATA).toString());
                MarketModels.StorageCrateSnapshot crate=StorageCrateParser.parse(name,tooltipLines);var identity=SpecialItemIdentityExtractor.extract(stack);SpecialItemObservation observation=identity.map(id->SpecialItemObservation.from(stack,id)).orElse(null);
                // Only identified items are assessed; MarketModels.Condition.valueOf requires each
                // EventItemCondition name to exist there as well, and change lines are listed only
                // for item ids that ConditionEligibleItems supports.
                EventItemAssessment assessment=identity.isPresent()?EventItemConditionEvaluator.assess(canonicalEvents.resolve(identity.get().specialItemId(),itemId),observation):null;EventItemCondition condition=assessment==null?EventItemCondition.UNKNOWN:assessment.condition();MarketModels.EventItemSnapshot event=identity.isPresent()?new MarketModels.EventItemSnapshot(identity.get().specialItemId(),MarketModels.Condition.valueOf(condition.name()),enchantments,ConditionEligibleItems.supports(itemId)?eventChanges(assessment):List.of(),EventItemConditionEvaluator.snapshotConfidence(assessment)):null;identity.ifPresent(id->{metadata.put("specialItemId",id.specialItemId());metadata.put("identitySource","PublicBukkitValues[core:special-item]");});if(observation!=null)metadata.put("variantFingerprint",VariantFingerprint.of(observation));
                if(assessment!=null)metadata.put("valueModifiers",assessment.valueModifiers().stream().sorted().toList().toString());if(assessment!=null)putCanonicalMetadata(metadata,assessment);
                // Classification precedence: event identity, other identity, storage crate, then
                // NORMAL_ITEM when there is neither relevant custom data nor model data, else
                // UNKNOWN_SPECIAL_ITEM. Identified items take the variant signature key as
                // fingerprint, crates join crate and contents fingerprints, and unknown items hash
                // the keyed name, enchantments, model and custom data.
                AuctionTooltipParser.Parsed parsed=AuctionTooltipParser.parse(name,tooltipLines);MarketModels.Classification kind=identity.isPresent()&&identity.get().kind()==SpecialItemIdentity.Kind.EVENT_ITEM?MarketModels.Classification.EVENT_ITEM:identity.isPresent()?MarketModels.Classification.SPECIAL_ITEM:crate!=null?MarketModels.Classification.STORAGE_CRATE:relevantCustom.isEmpty()&&stack.get(DataComponents.CUSTOM_MODEL_DATA)==null?MarketModels.Classification.NORMAL_ITEM:MarketModels.Classification.UNKNOWN_SPECIAL_ITEM;String observedVariant=observation==null?"":VariantFingerprint.of(observation);String fingerprint=event!=null?MarketVariantSignature.from(observation,assessment).key():identity.isPresent()?"SPECIAL|"+identity.get().specialItemId()+"|ENCHANTMENTS="+observedVariant.substring(0,20):crate!=null?crate.crateFingerprint()+"|"+crate.contentsFingerprint():kind==MarketModels.Classification.NORMAL_ITEM?Fingerprint.normal(itemId,enchantments,custom):"UNKNOWN|"+itemId+"|"+Fingerprint.hash(MarketText.key(name)+Fingerprint.fields(enchantments)+model+relevantCustom);Long price=parsed.price();Integer remaining=parsed.remainingSeconds();String seller=parsed.seller();if(parsed.remainingPrecision()!=null)metadata.put("remainingPrecision",parsed.remainingPrecision());
                // Counts hinted off-inventory slots whether or not a price parsed; pageInfo
                // compares this count with the listings.
                boolean offInventory=client.player==null||slot.container!=client.player.getInventory();if(auctionScreen&&offInventory&&AuctionTooltipParser.hasPreviewHint(lore))hintedSlots++;
                if(auctionScreen&&discovered!=null&&observation!=null)discovered.observe(observation,"auction|"+screen.getMenu().containerId+"|"+slot.index+"|"+fingerprint+"|"+price+"|"+seller);
                // The observation id needs an auction screen and a price. Remaining seconds become
                // an absolute expiry in milliseconds, computed in long arithmetic: 90 seconds
                // gives now + 90 000. Damageable items record their remaining durability, and
                // identified items keep only their intrinsic lore.
                long now=System.currentTimeMillis();String unique=auctionScreen&&price!=null?AuctionTooltipParser.observationId(title,slot.index,itemId,name,stack.getCount(),fingerprint,price,seller,tooltipLines):null;OpenContext openContext=unique!=null&&AuctionTooltipParser.hasPreviewHint(lore)&&(client.player==null||slot.container!=client.player.getInventory())?new OpenContext(screen.getMenu().containerId,screen.getMenu().getStateId(),slot.index,stack.getCount(),itemId,identity.map(SpecialItemIdentity::specialItemId).orElse(null),normalizedFingerprint(stack),price,now,remaining==null?null:now+remaining*1000L,unique):null;raw.add(new RawItem(slot.index,title,itemId,name,stack.getCount(),components,enchantments,lore,tooltipLines,price,remaining,fingerprint,kind,event,crate,stack.copy(),openContext));if(unique!=null&&openContext!=null){MarketModels.ItemSnapshot item=new MarketModels.ItemSnapshot(itemId,name,MarketText.plain(name),stack.getCount(),components,metadata,enchantments,observation==null?lore:observation.intrinsicLore(),stack.isDamageableItem()?stack.getMaxDamage()-stack.getDamageValue():null,kind,fingerprint,event,crate);listings.add(new MarketModels.AuctionListing(unique,now,seller,price,remaining==null?null:now+remaining*1000L,remaining,stack.getCount(),item,title,tooltipLines,Fingerprint.hash(fingerprint+"|"+price+"|"+seller)));}}
            // pageInfo is only computed for auction screens; both lists are returned as
            // unmodifiable copies.
            return new Capture(List.copyOf(listings),List.copyOf(raw),auctionScreen?pageInfo(title,listings,hintedSlots):null);
        }return new Capture(List.of(),List.of());}

    static PageInfo pageInfo(String title,List<MarketModels.AuctionListing> listings,int hintedSlots){
        AuctionMenu.Page page=AuctionMenu.page(title);
        // No counter in the title gives number 0 and so no page info.
        if(page.number()<1)return null;
        List<String>refs=listings.stream().map(MarketModels.AuctionListing::uniqueObservedId).toList();
        // Total is raised to at least the page number. complete means every hinted slot became a
        // listing: five hinted slots with one price missing give four listings and false.
        return new PageInfo(page.category(),page.number(),Math.max(page.total(),page.number()),refs,hintedSlots==listings.size());
    }

    /**
     * Optional provenance fields are written only when set, and evidence copies only when
     * positive.
     */
    public static void putCanonicalMetadata(Map<String,String> metadata,EventItemAssessment assessment){CanonicalProvenance provenance=assessment.provenance();if(provenance==null)return;metadata.put("canonicalSource",provenance.source().name());metadata.put("canonicalStatus",provenance.status().name());if(provenance.confidence()!=null)metadata.put("canonicalConfidence",provenance.confidence().name());if(provenance.distinctCopies()>0)metadata.put("canonicalEvidenceCopies",Integer.toString(provenance.distinctCopies()));if(provenance.reason()!=null)metadata.put("canonicalReason",provenance.reason());}

    /**
     * A missing or UNKNOWN assessment gives the no-definition line, plus the canonical summary
     * when a reason other than "Keine kanonische Evidenz" exists. Otherwise the lines are an
     * inferred canonical summary, then added, removed and changed enchantments, condition notes
     * and sorted value modifiers.
     */
    public static List<String> eventChanges(EventItemAssessment assessment){if(assessment==null||assessment.condition()==EventItemCondition.UNKNOWN){CanonicalProvenance provenance=assessment==null?null:assessment.provenance();return provenance!=null&&provenance.reason()!=null&&!provenance.reason().equals("Keine kanonische Evidenz")?List.of("Keine verifizierte kanonische Definition","Kanonisch: "+provenance.summary()):List.of("Keine verifizierte kanonische Definition");}List<String>changes=new ArrayList<>();if(assessment.provenance()!=null&&assessment.provenance().source().inferred())changes.add("Kanonisch: "+assessment.provenance().summary());assessment.enchantmentDiff().added().forEach((id,level)->changes.add("Added: "+id+" = "+level));assessment.enchantmentDiff().removed().forEach((id,level)->changes.add("Removed: "+id+" = "+level));assessment.enchantmentDiff().changed().forEach((id,level)->changes.add("Changed: "+id+" "+level.canonical()+" → "+level.current()));if(assessment.condition()==EventItemCondition.UNKNOWN_VARIANT)changes.add("Nicht sicher einordenbare Variante");if(assessment.condition()==EventItemCondition.BUGGED)changes.add("Verifizierte historische Bug-Variante");assessment.valueModifiers().stream().sorted().forEach(modifier->changes.add("Value modifier: "+modifier));return List.copyOf(changes);}
}
