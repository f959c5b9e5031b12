/*
 * Builds a fixed two-level catalog of book genres: a list of named groups, each holding an ordered
 * map from numeric id to BookCategory. getCategories creates the whole catalog from literals on
 * each call. A group without children gets a one-entry map that contains itself. Callers read a
 * group's children either as the live map or as a list that getSubcategoriesList builds once from
 * the map and then caches.
 */
package com.stack.booklib2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Categories {
	private String name="";
	private int id;
	/**
	 * Keyed by BookCategory id; LinkedHashMap keeps insertion order, so iteration and the derived
	 * list show children in the order they were put, not sorted by id.
	 */
	private LinkedHashMap<Integer,BookCategory> subcategories;
	/**
	 * Cache for getSubcategoriesList; null means the list has not been built yet.
	 */
	private ArrayList<BookCategory> catsList=null;
	
	/**
	 * Makes a leaf group whose only subcategory is itself, keyed by its own id; for example
	 * Categories("Юмор", 48) yields the map {48 → BookCategory("Юмор", 48)}, so a leaf group still
	 * offers one selectable child.
	 */
	public Categories(String name, int id)
	{
		this.name=name;
		this.id=id;
		subcategories=new LinkedHashMap<Integer,BookCategory>();
		subcategories.put(id, new BookCategory(name,id));
	}
	/**
	 * Stores the given map reference itself, so later changes to that map, by the caller or
	 * through getSubcategories, show up in this group.
	 */
	public Categories(String name, int id, LinkedHashMap<Integer,BookCategory> subcategories)
	{
		this.name=name;
		this.id=id;
		this.subcategories=subcategories;
	}
	/**
	 * Each call allocates new maps, BookCategory objects and groups, so results of separate calls
	 * share no instances and editing one result does not affect the next. The returned list
	 * follows the order of the add calls below, not the ids.
	 */
	public static ArrayList<Categories> getCategories()
	{
        LinkedHashMap<Integer,BookCategory> sciCategories= new LinkedHashMap<Integer,BookCategory>();
        sciCategories.put(20, new BookCategory("Биография",20));
        sciCategories.put(21, new BookCategory("Бизнес",21));
        sciCategories.put(32, new BookCategory("Домашние животные",32));
        sciCategories.put(30, new BookCategory("Животные",30));
        sciCategories.put(24, new BookCategory("Искусство",24));
        sciCategories.put(19, new BookCategory("История",19));
        sciCategories.put(22, new BookCategory("Компьютерная литература",22));
        sciCategories.put(25, new BookCategory("Лингвистика",25));
        sciCategories.put(23, new BookCategory("Математика",23));
        sciCategories.put(6, new BookCategory("Религия(наука)",6));
        sciCategories.put(28, new BookCategory("Сад-огород",28));
        sciCategories.put(31, new BookCategory("Спорт",31));
        sciCategories.put(18, new BookCategory("Техника",18));
        sciCategories.put(29, new BookCategory("Публицистика",29));
        sciCategories.put(17, new BookCategory("Философия",17));
        sciCategories.put(26, new BookCategory("Химия",26));
        sciCategories.put(27, new BookCategory("Строительство",27));
        sciCategories.put(37, new BookCategory("Домашние развлечения",37));
        // Names can repeat under different ids, as "История" does under 19 and 41, so lookups must
        // use the id rather than the name.
        sciCategories.put(41, new BookCategory("История",41));
        sciCategories.put(42, new BookCategory("Политика",42));
        sciCategories.put(44, new BookCategory("Медицина",44));
        sciCategories.put(45, new BookCategory("Кулинария",45));
        sciCategories.put(46, new BookCategory("Наука",46));
        sciCategories.put(49, new BookCategory("Справочники",49));
        sciCategories.put(50, new BookCategory("Психология",50));
        LinkedHashMap<Integer,BookCategory> fantCategories= new LinkedHashMap<Integer,BookCategory>();
        fantCategories.put(33, new BookCategory("Фантастика",33));
        fantCategories.put(34, new BookCategory("Космическая фантастика",34));
        fantCategories.put(40, new BookCategory("Фэнтези",40));
        fantCategories.put(110, new BookCategory("Попаданцы",110));
        fantCategories.put(111, new BookCategory("Научная фантастика",111));
        LinkedHashMap<Integer,BookCategory> proseCategories= new LinkedHashMap<Integer,BookCategory>();
        proseCategories.put(2, new BookCategory("Проза",2));
        proseCategories.put(4, new BookCategory("Военная проза",4));
        proseCategories.put(5, new BookCategory("Детская проза",5));
        proseCategories.put(3, new BookCategory("Русская проза",3));
        proseCategories.put(104, new BookCategory("Классика",104));
        proseCategories.put(105, new BookCategory("Современная проза",105));
        proseCategories.put(106, new BookCategory("Драма",106));
        LinkedHashMap<Integer,BookCategory> detCategories= new LinkedHashMap<Integer,BookCategory>();
        detCategories.put(8, new BookCategory("Детектив",8));
        detCategories.put(10, new BookCategory("Боевик",10));
        detCategories.put(11, new BookCategory("Детский детектив",11));
        detCategories.put(12, new BookCategory("Иронический детектив",12));
        detCategories.put(9, new BookCategory("Исторический детектив",9));
        detCategories.put(13, new BookCategory("Политический детектив",13));
        detCategories.put(43, new BookCategory("Триллер",43));
        LinkedHashMap<Integer,BookCategory> adventureCategories= new LinkedHashMap<Integer,BookCategory>();
        adventureCategories.put(14, new BookCategory("Вестерн",14));
        adventureCategories.put(15, new BookCategory("Приключения (исторические)",15));
        adventureCategories.put(16, new BookCategory("Приключения (детская лит.)",16));
        // Ids 16, 11 and 5 also appear in the adventure, detective and prose groups; each group
        // gets its own BookCategory instance, so one id can be found under more than one group.
        LinkedHashMap<Integer,BookCategory> childrenCategories= new LinkedHashMap<Integer,BookCategory>();
        childrenCategories.put(36, new BookCategory("Детские рассказы",36));
        childrenCategories.put(16, new BookCategory("Приключения",16));
        childrenCategories.put(11, new BookCategory("Детский детектив",11));
        childrenCategories.put(5, new BookCategory("Детская проза",5));
        childrenCategories.put(108, new BookCategory("Сказки",108));
        LinkedHashMap<Integer,BookCategory> horrorCategories= new LinkedHashMap<Integer,BookCategory>();
        horrorCategories.put(35, new BookCategory("Мистика и Ужасы",35));
        LinkedHashMap<Integer,BookCategory> romCategories= new LinkedHashMap<Integer,BookCategory>();
        romCategories.put(38, new BookCategory("Женские романы",38));
        romCategories.put(101, new BookCategory("Любовно-фантастические романы",101));
        romCategories.put(113, new BookCategory("Современные любовные романы",113));
        romCategories.put(107, new BookCategory("Романы",107));
        ArrayList<Categories> result= new ArrayList<Categories>();
        result.add(new Categories("Фантастика и Фэнтези",  991, fantCategories)); 
        result.add(new Categories("Мистика и Ужасы",  990, horrorCategories)); 
        result.add(new Categories("Проза", 992, proseCategories)); 
        result.add(new Categories("Детектив", 993, detCategories));
        result.add(new Categories("Приключения", 994, adventureCategories));
        result.add(new Categories("Детская литература", 995, childrenCategories));
        result.add(new Categories("Романы", 989, romCategories)); 
        // Unlike the groups above, whose ids differ from their children's, these leaf groups share
        // their id with their single child, so the group id is also a category id.
        result.add(new Categories("Религия", 7)); 
        result.add(new Categories("Античная литература", 1)); 
        result.add(new Categories("Научная и не худ. литература", 996, sciCategories));
        result.add(new Categories("Поэзия", 47)); 
        result.add(new Categories("Юмор", 48)); 
        result.add(new Categories("Жанр не определен", 0));
        return result;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	/**
	 * Returns the live map, not a copy; edits through it change this group.
	 */
	public LinkedHashMap<Integer,BookCategory> getSubcategories() {
		return subcategories;
	}
	/**
	 * Built on the first call from the map's values in insertion order; later calls return that
	 * same list object, so it does not reflect map edits or setSubcategories calls made after it
	 * was built.
	 */
	public ArrayList<BookCategory> getSubcategoriesList() {
		if (catsList!=null) return catsList;
		catsList= new ArrayList<BookCategory>();
		catsList.addAll(subcategories.values());
		return catsList;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Replaces the map reference but leaves catsList as it is, so once the list has been built it
	 * keeps the old children.
	 */
	public void setSubcategories(LinkedHashMap<Integer,BookCategory> subcategories) {
		this.subcategories = subcategories;
	}
}
