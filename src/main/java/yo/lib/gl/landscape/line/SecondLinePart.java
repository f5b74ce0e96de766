/*
 * Assembles the second street line at distance 300 from its houses, church, cinema, town hall,
 * school and flag parts, most of them placed at distance 310.
 */
package yo.lib.gl.landscape.line;

import yo.lib.gl.landscape.town.townhall.TownHallPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class SecondLinePart extends LandscapePart {
	public SecondLineHouse1 secondLineHouse1;
	public ChurchHouse church;
	public CinemaHouse cinema;
	public TownHallPart townHall;
	public SchoolPart school;
	public SecondLineHouse2 secondLineHouse2;
	public SecondLineHouse3 secondLineHouse3;

	public SecondLinePart(String name) {
		super(name);
		setDistance(300);
		secondLineHouse1 = new SecondLineHouse1("second_line_house_1", 310);
		add(secondLineHouse1);
		secondLineHouse1.setVisible(true);
		church = new ChurchHouse("church", 310);
		add(church);
		church.setVisible(true);
		cinema = new CinemaHouse("cinema", 310);
		add(cinema);
		cinema.setVisible(true);
		townHall = new TownHallPart("town_hall");
		add(townHall);
		townHall.setVisible(true);
		// A static flag object is added but kept hidden and non-interactive. The country flag part
		// named "flag2" follows it and is not given setVisible here, unlike the parts around it.
		StaticObjectPart staticFlag = new StaticObjectPart("flag", 310);
		staticFlag.interactive = false;
		staticFlag.setVisible(false);
		add(staticFlag);
		CountryFlagPart flagPole1 = new CountryFlagPart("flag2", 310);
		add(flagPole1);
		school = new SchoolPart("school", 310);
		add(school);
		school.setVisible(true);
		secondLineHouse2 = new SecondLineHouse2("second_line_house_2", 310);
		add(secondLineHouse2);
		secondLineHouse2.setVisible(true);
		secondLineHouse3 = new SecondLineHouse3("second_line_house_3", 310);
		add(secondLineHouse3);
		secondLineHouse3.setVisible(true);
	}
}
