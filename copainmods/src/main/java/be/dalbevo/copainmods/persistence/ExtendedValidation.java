/*
 * Checks a loaded state for consistency across its collections, throwing an IOException at the
 * first broken rule.
 */
package be.dalbevo.copainmods.persistence;

import be.dalbevo.copainmods.common.Domain;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

final class ExtendedValidation {
 static void validate(Domain.State s)throws IOException{
  if(s.shares==null||s.shareOffers==null||s.leadershipOffers==null||s.establishments==null||s.identities==null||s.elections==null||s.government==null||s.laws==null||s.projects==null||s.cases==null)throw new IOException("Collections du schéma 2 absentes");
  var property=new HashSet<UUID>();
  // Each establishment must be stored under its own id, link a property of the same company and
  // have a type and manager. The HashSet add returns false on a repeated property, so two
  // establishments never share one.
  for(Map.Entry<UUID,Domain.Establishment> e:s.establishments.entrySet()){var v=e.getValue();var p=s.properties.get(v.propertyLink());if(!e.getKey().equals(v.id())||p==null||!p.company().equals(v.company())||v.type()==null||v.manager()==null||!property.add(v.propertyLink()))throw new IOException("Établissement invalide");}
  for(var o:s.leadershipOffers.values())if(!s.companies.containsKey(o.company())||!o.eligible().containsAll(o.approved())||o.director().equals(o.successor()))throw new IOException("Proposition de direction invalide");
  // Shares are in basis points. Each holding must be 1 to 10000, and the holdings must sum to
  // exactly 10000 as a long, so 6000+4000 passes and 6000+3000 fails. Every holder must also be a
  // member.
  for(var c:s.companies.values()){var part=s.shares.get(c.id());if(part==null||part.values().stream().anyMatch(v->v==null||v<=0||v>10000)||part.values().stream().mapToLong(Integer::longValue).sum()!=10000L||!c.members().keySet().containsAll(part.keySet()))throw new IOException("Répartition des parts invalide");}
  // Nominations must close before voting. The voter count must equal the summed totals and may not
  // exceed the electorate.
  for(var e:s.elections.values())if(!(e.nominationsEnd()<e.votingEnd())||!e.electorate().containsAll(e.candidates().keySet())||!e.candidates().keySet().containsAll(e.totals().keySet())||e.totals().values().stream().anyMatch(n->n<0)||e.voted().size()!=e.totals().values().stream().mapToLong(Integer::longValue).sum()||e.voted().size()>e.electorate().size())throw new IOException("Élection invalide");
  for(var c:s.cases.values())if(c.plaintiff().equals(c.defendant())||c.judge()!=null&&(c.judge().equals(c.plaintiff())||c.judge().equals(c.defendant())))throw new IOException("Impartialité judiciaire invalide");
 }
}
