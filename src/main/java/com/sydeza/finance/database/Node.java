/*
 * Builds and filters a display tree of rows for days, groups, transactions, splits, accounts and
 * categories. Callers set Type, the payload fields and AllNodes on each node, then call init on
 * the root to link parents and build upper-case search strings. filterBy or filterFlat then fill
 * FilteredNodes on every node from AllNodes. sortUsingComparator, flatten and findNodeByID work
 * only on FilteredNodes, so one of the filters must run first.
 */
package com.sydeza.finance.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class Node
{
    /**
     * Negative types mark grouping rows; flatten relies on the sign to decide whose children it
     * lifts.
     */
    public static final int ROOT = 0;			
    public static final int DAY = -1;
    public static final int EXPENSE = -2;
    public static final int INCOME = -3;
    public static final int TRANSFER = -4;	
    public static final int BALANCE = -5;	
    public static final int CASHFLOW = -6;

    public static final int TRANSACTION = 1;	
    public static final int SPLIT = 2;	
    public static final int ACCOUNT = 4;
    public static final int ACCOUNT_GROUP = 5;
    public static final int CATEGORY = 406;

    public int Type;
    public long ID;
    public String Details;
    public String SubDetails;
    public String Name;
    public String Comment;
    public Date Date;
    public Transaction Transaction;
    public Split Split;
    public Account Account;
    public Category Category;
    public double Budget;

    public Node Parent;

    public Node [] AllNodes;
    public ArrayList<Node> FilteredNodes;

    public boolean Disabled;
    public double Amount;
    public double Quantity;
    public double Balance;
    public double Remainder;
    public double MaxAmount;

    public ArrayList<String> filterCache;

    /**
     * Initializes children before setting their Parent, so the whole subtree is ready before this
     * node builds its own cache; AllNodes must be non-null on every node, including leaves, which
     * need an empty array.
     */
    public void init()
    {
        filterCache = new ArrayList<String>();

        for(Node node : AllNodes)
        {
            node.init();
            node.Parent = this;
        }

        // Only TRANSACTION, SPLIT and CATEGORY nodes get cache strings; other types keep an empty
        // cache and so never match a non-empty filter on their own.
        switch(this.Type)
        {
            // Resolves Category from the transaction's CategoryID before caching its texts.
            case TRANSACTION:
                Category = DataBase.GetCategory(Transaction.CategoryID);
                filterCache.add(Transaction.Name.toUpperCase());
                filterCache.add(Transaction.Comment.toUpperCase());
                break;
            case SPLIT:
                filterCache.add(Split.Name.toUpperCase());
                filterCache.add(Split.Comment.toUpperCase());
                break;
            case ROOT: break;
            case DAY:
                Name = DataBase.FormatDateLong(Date);
                break;
            case CATEGORY:
                Name = (Category.Name);
                Comment = Category.Comment;
                filterCache.add(Category.Name.toUpperCase());
                filterCache.add(Category.Comment.toUpperCase());
                break;	
            default: break;
        }
    }

    /**
     * Searches depth-first in pre-order through FilteredNodes and returns the first node whose ID
     * matches, or null; rows dropped by the last filter are not found.
     */
    public Node findNodeByID(long id)
    {
        if(this.ID == id) {
            return this;
        }

        for(Node innerNode: FilteredNodes)
        {
            Node innerFound = innerNode.findNodeByID(id);

            if(innerFound != null) {
                return innerFound;
            }
        }

        return null;
    }

    /**
     * Keeps a child if it still has children, or if its Type equals matchType and a cached string
     * contains filter. The cache is upper-case and the filter is compared as given, so callers
     * must upper-case it. An empty filter matches every node of that type.
     */
    public void filterBy(String filter, int matchType)
    {
        FilteredNodes = new ArrayList<Node>();		

        for(Node node : AllNodes)
        {
            // Filters the child first so that its FilteredNodes is ready for the test below.
            node.filterBy(filter, matchType);

            if(!node.FilteredNodes.isEmpty() || node.Type == matchType)
            {
                // A child with surviving descendants is kept whatever its type; otherwise it must
                // be of matchType and match the text. Example: with filter "FOOD" and matchType
                // TRANSACTION, a day whose only transaction caches "FOOD SHOP" keeps both the day
                // and that transaction.
                if(!node.FilteredNodes.isEmpty())
                {
                    FilteredNodes.add(node);
                } else {
                    // A null cache means init never ran on this node, so the node is dropped.
                    if(node.filterCache == null) {
                        continue;
                    }

                    for(String s : node.filterCache)
                    {
                        if(s.contains(filter))
                        {
                            FilteredNodes.add(node);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves every matching descendant directly into this node's FilteredNodes, each placed after
     * its own matching descendants, and clears the lists below. Example: a day holding T1
     * (matches) and T2 (does not) yields [T1]; the day itself has an empty cache and is not added.
     */
    public void filterFlat(String filter)
    {
        FilteredNodes = new ArrayList<Node>();		

        for(Node node : AllNodes)
        {
            node.filterFlat(filter);

            // An empty filter restores the plain tree: each level's FilteredNodes becomes a copy
            // of its AllNodes, and children keep their own lists.
            if(filter.isEmpty())
            {
                FilteredNodes = new ArrayList<Node>(Arrays.asList(AllNodes));
                continue;
            }

            FilteredNodes.addAll(node.FilteredNodes);
            node.FilteredNodes.clear();

            if(node.filterCache == null) {
                continue;
            }

            for(String s : node.filterCache)
            {
                if(s.contains(filter))
                {
                    FilteredNodes.add(node);
                    break;
                }
            }
        }
    }

    /**
     * Sorts each level of the filtered tree in place with the same comparator; every visited node
     * must have FilteredNodes set.
     */
    public void sortUsingComparator(Comparator<Node> comparator)
    {
        Collections.sort(FilteredNodes, comparator);

        for(Node node : FilteredNodes)
        {
            node.sortUsingComparator(comparator);
        }		
    }

    /**
     * Lifts one level only, following each negative-type child with its filtered children.
     * Example: [Day{T1, T2}, A] becomes [Day, T1, T2, A]; grandchildren stay nested and the day
     * keeps its own list.
     */
    public void flatten()
    {
        ArrayList<Node> flattenedNodes = new ArrayList<Node>();	

        for(Node node : FilteredNodes)
        {
            flattenedNodes.add(node);

            if(node.Type < 0) {
                flattenedNodes.addAll(node.FilteredNodes);
            }
        }

        FilteredNodes = flattenedNodes;		
    }
}
